/*
 * Shared setup for the plug-in tests. A static block starts TileServer on a port the system picks
 * and makes it the JVM's HTTP proxy, so the plug-in's http requests are answered locally, while
 * file URIs are read directly. Each test builds a Viewer; start() then fills the session with an
 * app id and code, registers the display and the controller in viewer.plugins, and calls init1
 * before init2. The helpers find the plug-in's buttons and drop-downs in controller.configPanel,
 * poll for results that arrive later, and paint the map to read its centre pixel.
 */
package com.velvorix.tile_services_display;

import static org.junit.Assert.fail;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.RDF_Viewer.RDFViewerProperties;
import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import tileserver.TileServer;

/** The plug-in as the host joins it: a stand-in viewer on a map of one road, the "RDF Display" stand-in, and the
 *  tile server stand-in on a free port as the JVM's HTTP proxy. The viewer records what the plug-in shows and requests. */
public abstract class PluginTestCase {

	static {
		try {
			System.setProperty("http.proxyHost", "localhost");
			// Port 0 lets the system choose a free port, which is read back from the server's
			// address; the superclass's httpRequest opens URLs through java.net.URL, where
			// http.proxyHost and http.proxyPort apply.
			System.setProperty("http.proxyPort", Integer.toString(TileServer.start(0).getAddress().getPort()));
		} catch (IOException e) {
			// Failing here fails class initialisation, so every test of every subclass errors
			// rather than running without the proxy.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Compared with paintCentre's result, whose alpha bits are masked off.
	 */
	static final int WHITE = 0xFFFFFF;

	static class Viewer extends RDFViewerComponent {
		private static final long serialVersionUID = 1L;
		/**
		 * Entries may be added off the test thread while a test polls them, hence the synchronized
		 * lists.
		 */
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Values a test wants the settings dialog to save; showConfigDialog copies them into the
		 * session.
		 */
		final Properties configAnswers = new Properties();
		final RDFViewerProperties session;
		List<String[]> configRows;
		String registered, shown;
		boolean internalUser;
		/**
		 * Matches no URL by default, so no request fails until a test sets it.
		 */
		String failingRequest = "no such request";

		Viewer(Map map, RDFViewerProperties session) {
			super(map, session);
			this.session = session;
			// 256 by 256, so pixel 128, 128 of paintCentre's image is the view centre.
			getMapComponent().setSize(256, 256);
			getMapComponent().meterPerPixel = 25; // zoom level 12
		}

		public void pluginWindowRegister(Component window, String group) {
			registered = window.getName();
			super.pluginWindowRegister(window, group);
		}

		public void pluginWindowShow(String name) {
			shown = name;
			super.pluginWindowShow(name);
		}

		public void showInfoMessageBox(String text) {
			messages.add(text);
		}

		public void showErrorMessageBox(String text, Throwable e) {
			messages.add(text);
		}

		public void showConfigDialog(ArrayList<String[]> settings, String title) {
			configRows = settings;
			// No dialog opens: the rows are kept for checking and the answers are saved as if OK
			// were pressed.
			session.putAll(configAnswers);
		}

		public InputStream httpRequest(String url, String postData, String contentType, String[] headerNames, String[] headerValues) throws Exception {
			// Recorded before the failure check, so a refused URL still appears in requests.
			requests.add(url);
			if (url.contains(failingRequest))
				throw new IOException("refused " + url);
			return super.httpRequest(url, postData, contentType, headerNames, headerValues);
		}

		public boolean isInternalUser() {
			return internalUser;
		}
	}

	static class Display extends com.velvorix.rdf_psf_lite_mapdisplay.Controller {
		/**
		 * null until the plug-in calls setFillAreas, which lets assertTilesShow tell a missing
		 * call from false.
		 */
		volatile Boolean fillAreas;

		public void setFillAreas(boolean fillAreas) {
			this.fillAreas = fillAreas;
			super.setFillAreas(fillAreas);
		}
	}

	final RDFViewerProperties session = new RDFViewerProperties();
	/**
	 * Starts red; the one road layer of start()'s map uses this type, so the plug-in's recolouring
	 * to magenta shows up here.
	 */
	final FeatureType road = new FeatureType(Color.RED);
	final Display display = new Display();
	/**
	 * JUnit creates a new instance for each test method, so every test gets a fresh session,
	 * display and Controller.
	 */
	final Controller controller = new Controller();
	Viewer viewer;

	void start() throws Exception {
		// One road layer of functional class 1 with no points, so it draws nothing at the centre.
		start(new Viewer(new Map(true, new LayerTileLoaderMapDisplay(1, road)), session), "RDF Display");
	}

	void start(Viewer viewer, String displayName) throws Exception {
		this.viewer = viewer;
		// Set before init, so the HERE info request already carries them.
		session.setProperty("nlp_app_id", "ID");
		session.setProperty("nlp_app_code", "CODE");
		// The display is registered under displayName so that tests can check the plug-in's lookup
		// of 'RDF Display'.
		viewer.plugins.put(displayName, display);
		viewer.plugins.put("Tile Services", controller);
		controller.init1("Tile Services", null, session);
		controller.init2(viewer);
	}

	static <T> List<T> components(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Recurses into every nested container, so components inside sub-panels are found too, in
		// depth-first order.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(components((Container) c, type));
		}
		return found;
	}

	AbstractButton button(String text) {
		// Answers the first button, depth-first, whose text matches exactly.
		for (AbstractButton button : components(controller.configPanel, AbstractButton.class))
			if (text.equals(button.getText()))
				return button;
		throw new AssertionError("no button " + text);
	}

	/** The HERE scheme and type drop-downs. */
	List<JComboBox> dropDowns() {
		return components(controller.configPanel, JComboBox.class);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 10 s; fail throws AssertionError, which ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	void waitForRequest(String url) throws Exception {
		waitFor(url, () -> viewer.requests.contains(url));
	}

	void waitForHereModes() throws Exception {
		// Takes an action listener on the type drop-down, the second one found, as the sign that
		// the HERE modes have arrived.
		waitFor("the HERE modes", () -> dropDowns().get(1).getActionListeners().length > 0);
	}

	/** Clicks a provider's button and waits for the centre tile and its eight neighbours. */
	void loadTiles(String buttonText) throws Exception {
		button(buttonText).doClick();
		// An exact count, so the wait ends when the cache holds the centre tile and its eight
		// neighbours.
		waitFor("9 tiles", () -> controller.model.getImageTiles().size() == 9);
	}

	/** Paints the map component and answers the colour at its centre. */
	int paintCentre() {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		viewer.getMapComponent().paint(g);
		g.dispose();
		// TYPE_INT_RGB pixels come back with alpha 0xFF, so the mask is needed for the comparison
		// with WHITE.
		return image.getRGB(128, 128) & 0xFFFFFF;
	}
}
