package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/** Stand-in for the RDF Viewer host's map component: paints its workflow elements, lowest priority first,
 *  with the context of the current view. Mouse drag pans, the wheel zooms, the key R rotates the view by 45 degrees. */
public class MapComponent extends JComponent {

	private static final long serialVersionUID = 1L;

	public volatile double centerLon = 13.405;
	public volatile double centerLat = 52.52;
	public volatile double meterPerPixel = 10;
	public volatile double rotationDegree = 0;
	public volatile double tiltRadian = 0;
	public final MDContext.RenderSettings renderSettings = new MDContext.RenderSettings();

	private final List<MDWorkflowElement> elements = new ArrayList<MDWorkflowElement>();
	private final List<Integer> priorities = new ArrayList<Integer>();

	public MapComponent() {
		setPreferredSize(new Dimension(800, 600));
		setFocusable(true);
		MouseAdapter mouse = new MouseAdapter() {
			private int lastX, lastY;

			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				lastX = e.getX();
				lastY = e.getY();
			}

			public void mouseDragged(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e))
					return;
				double[] lonLat = new double[2];
				MDContext context = getCurrentMDContext();
				context.screenToMap(context.getScreenWidth() / 2 - (e.getX() - lastX), context.getScreenHeight() / 2 - (e.getY() - lastY), lonLat);
				centerLon = lonLat[0];
				centerLat = lonLat[1];
				lastX = e.getX();
				lastY = e.getY();
				repaint();
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				meterPerPixel *= Math.pow(2, e.getWheelRotation());
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_R) {
					rotationDegree = (rotationDegree + 45) % 360;
					repaint();
				}
			}
		});
	}

	/** Lower priorities are drawn first. */
	public synchronized void addWorkflowElement(MDWorkflowElement element, int priority) {
		int i = 0;
		while (i < priorities.size() && priorities.get(i) <= priority)
			i++;
		elements.add(i, element);
		priorities.add(i, priority);
	}

	/** @param zoom true: the view zooms to that resolution */
	public void setResolutionYMeterPerPixel(double mpp, boolean zoom) {
		if (zoom) {
			meterPerPixel = mpp;
			repaint();
		}
	}

	public MDContext getCurrentMDContext() {
		return createContext(null);
	}

	private MDContext createContext(Graphics2D g) {
		int w = getWidth() > 0 ? getWidth() : getPreferredSize().width;
		int h = getHeight() > 0 ? getHeight() : getPreferredSize().height;
		return new MDContext(g, w, h, centerLon, centerLat, meterPerPixel, rotationDegree, tiltRadian, renderSettings);
	}

	protected void paintComponent(Graphics g) {
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		List<MDWorkflowElement> toRender;
		synchronized (this) {
			toRender = new ArrayList<MDWorkflowElement>(elements);
		}
		MDContext context = createContext((Graphics2D) g);
		for (MDWorkflowElement element : toRender) {
			try {
				element.render(context);
			} catch (Exception e) {
				Logger.getLogger(getClass()).error("Error rendering " + element, e);
			}
		}
	}
}
