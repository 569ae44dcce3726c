package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.awt.Color;
import java.util.Map.Entry;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;

/** Stand-in example of the RDF Viewer host: a map of a few roads in a window, with the "RDF Display"
 *  stand-in and the tile services plug-in loaded as the host loads its plug-ins. */
public class RDFViewer {

	public static void main(String[] args) {
		BasicConfigurator.configure();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				start();
			}
		});
	}

	private static void start() {
		Map map = new Map(true,
				new LayerTileLoaderMapDisplay(1, new FeatureType(Color.RED), 13.30, 52.515, 13.52, 52.525),
				new LayerTileLoaderMapDisplay(2, new FeatureType(Color.ORANGE), 13.40, 52.47, 13.41, 52.57),
				new LayerTileLoaderMapDisplay(3, new FeatureType(Color.BLUE), 13.33, 52.48, 13.38, 52.50, 13.43, 52.53, 13.48, 52.56));
		RDFViewerProperties userSessionState = new RDFViewerProperties();
		RDFViewerComponent viewer = new RDFViewerComponent(map, userSessionState);

		JFrame frame = new JFrame("RDF Viewer");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(viewer);

		viewer.plugins.put("RDF Display", new com.velvorix.rdf_psf_lite_mapdisplay.Controller());
		viewer.plugins.put("Tile Services", new com.velvorix.tile_services_display.Controller());
		for (Entry<String, Plugin> plugin : viewer.plugins.entrySet()) {
			try {
				plugin.getValue().init1(plugin.getKey(), null, userSessionState);
			} catch (Exception e) {
				viewer.showErrorMessageBox("Error initializing plugin " + plugin.getKey(), e);
			}
		}
		for (Entry<String, Plugin> plugin : viewer.plugins.entrySet()) {
			try {
				plugin.getValue().init2(viewer);
			} catch (Exception e) {
				viewer.showErrorMessageBox("Error loading plugin " + plugin.getKey(), e);
			}
		}
		frame.pack();
		frame.setVisible(true);
	}
}
