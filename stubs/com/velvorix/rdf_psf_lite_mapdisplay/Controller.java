/*
 * After init2 adds it to the map component's workflow at index 0, render fills the whole view when
 * fillAreas is set, then strokes each returned layer's lon/lat pairs in its feature type colour.
 */
package com.velvorix.rdf_psf_lite_mapdisplay;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.Properties;

import org.w3c.dom.Element;

/** Stand-in for the "RDF Display" plug-in: draws the map's road layers in their feature type colours
 *  and, while fill areas are on, fills the map's areas (here: the whole view) beneath the roads. */
public class Controller implements Plugin, MDWorkflowElement {

	private static final Color AREA_COLOR = new Color(0xEE, 0xE8, 0xD5);

	private RDFViewerComponent mainComponent;
	private volatile boolean fillAreas = true;

	public void init1(String name, Element config, Properties userSessionState) {
	}

	public void init2(RDFViewerComponent mainComponent) {
		this.mainComponent = mainComponent;
		mainComponent.getMapComponent().addWorkflowElement(this, 0);
	}

	public void setFillAreas(boolean fillAreas) {
		this.fillAreas = fillAreas;
		if (mainComponent != null)
			mainComponent.getMapComponent().repaint();
	}

	public void render(MDContext context) {
		Graphics2D g = context.getGraphics();
		if (fillAreas) {
			g.setColor(AREA_COLOR);
			g.fillRect(0, 0, context.getScreenWidth(), context.getScreenHeight());
		}
		g.setStroke(new BasicStroke(4));
		for (LayerTileLoaderMapDisplay layer : mainComponent.getMap().layers.getNavigableLinkLayerTileLoaderMapDisplaysSortedByFc()) {
			Path2D.Double road = new Path2D.Double();
			for (int i = 0; i + 1 < layer.lonLatPolyline.length; i += 2) {
				Point2D.Double p = context.mapToScreen(layer.lonLatPolyline[i], layer.lonLatPolyline[i + 1]);
				if (i == 0)
					road.moveTo(p.x, p.y);
				else
					road.lineTo(p.x, p.y);
			}
			g.setColor(layer.featureType.pointOrLineColor);
			g.draw(road);
		}
	}

	public void saveSessionState(String key, String value) {
	}

	public void shutdown() {
	}
}
