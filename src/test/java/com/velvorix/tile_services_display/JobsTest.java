/*
 * Drives the tile services plug-in end to end: each test calls start() from PluginTestCase, which
 * runs init1 and init2 against a recording Viewer. It then clicks buttons of
 * controller.configPanel, changes the view fields of the MapComponent or paints it, and checks
 * viewer.requests, viewer.messages, the model's tile cache and the road and fill-area state. Tile
 * loading finishes after the click returns, so checks on it go through loadTiles, waitForRequest
 * or waitFor, which poll for up to ten seconds. At the Viewer's starting view, 25 m per pixel
 * around 52.52 N 13.405 E, the centre tile is x 2200, y 1343 at level 12, quad key 120210233222.
 */
package com.velvorix.tile_services_display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.rdf_psf_lite.Map;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tileserver.TileServer;

/** One test a job of the plug-in, through the stand-in viewer as the host joins it. */
public class JobsTest extends PluginTestCase {

	/**
	 * Default ArcGIS prefix; the tests show it followed by level/y/x, e.g. 12/1343/2200 for the
	 * centre tile, while a configured ${quad_x}/${quad_y} pattern puts x first.
	 */
	static final String ARCGIS = "http://server.arcgisonline.com/ArcGIS/rest/services/USA_Topo_Maps/MapServer/tile/";
	static final String HERE = "maps.nlp.nokia.com/maptile/2.1/";
	/**
	 * Text of the zoom button; the tests expect it disabled after start and after off, and enabled
	 * once tiles are loaded.
	 */
	static final String ZOOM = "Zoom to current Tile Service Provider image mpp";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	List<String> providerNames() {
		List<String> names = new ArrayList<String>();
		for (TileServiceProvider provider : controller.model.providers)
			names.add(provider.buttonText);
		return names;
	}

	List<String> requestsStartingWith(String prefix) {
		List<String> found = new ArrayList<String>();
		// requests is a synchronized list, but iterating it still needs its lock, else a request
		// added mid-loop by a loading thread could throw ConcurrentModificationException.
		synchronized (viewer.requests) {
			for (String request : viewer.requests)
				if (request.startsWith(prefix))
					found.add(request);
		}
		return found;
	}

	static List<Object> items(JComboBox<?> dropDown) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < dropDown.getItemCount(); i++)
			items.add(dropDown.getItemAt(i));
		return items;
	}

	/** Paints the map: the tiles show over magenta roads with fill areas off, or no tiles show and roads and fill areas are restored. */
	void assertTilesShow(boolean shown) {
		// The one road layer of start()'s map has no points, so a non-white centre pixel can only
		// come from a drawn tile.
		assertEquals(shown, paintCentre() != WHITE);
		assertEquals(shown ? Color.MAGENTA : Color.RED, road.pointOrLineColor);
		// display.fillAreas stays null until the plug-in calls setFillAreas, so this fails if the
		// plug-in never called it.
		assertEquals(Boolean.valueOf(!shown), display.fillAreas);
	}

	@Test
	public void startRegistersThePanelThePopupEntryAndThePublicProviders() throws Exception {
		start();
		assertEquals("Tile Services", viewer.registered);
		assertEquals("Aerial Photo", ((JMenuItem) viewer.getRightClickPopupMenu().getComponent(0)).getText());
		// Three public providers follow the off entry; an internal user gets more, as the next
		// test shows.
		assertEquals(Arrays.asList("off", "Load HERE Tiles", "Load ARCGis Map Tiles", "Load ARCGis BBox Tiles"), providerNames());
		assertFalse(button(ZOOM).isEnabled());
	}

	@Test
	public void internalUserGetsTheInternalProvidersToo() throws Exception {
		Viewer internal = new Viewer(new Map(true), session);
		internal.internalUser = true;
		start(internal, "RDF Display");
		// With isInternalUser() true the list grows from four entries to eleven, counting off.
		assertEquals(11, providerNames().size());
		assertEquals("Load MapMyIndia Map Tiles", providerNames().get(10));
	}

	@Test
	public void startNeedsTheDisplayPluginOfTheMapsDatabase() throws Exception {
		try {
			// The display plug-in is registered under another name, so init2 must throw with the
			// message checked below.
			start(new Viewer(new Map(true), session), "Other Display");
			fail();
		} catch (Exception e) {
			assertEquals("Aerial photo display plugin requires 'RDF Display' plugin", e.getMessage());
		}
		// A Map built with false is an LDM database; the plug-in then looks for an 'LDM Display'
		// plug-in, and the one under 'RDF Display' does not count.
		Viewer ldm = new Viewer(new Map(false), session);
		ldm.plugins.put("RDF Display", display);
		Controller onLdm = new Controller();
		onLdm.init1("Tile Services", null, session);
		try {
			onLdm.init2(ldm);
			fail();
		} catch (Exception e) {
			assertEquals("Aerial photo display plugin requires 'LDM Display' plugin", e.getMessage());
		}
	}

	@Test
	public void aerialPhotoShowsThePluginWindowAndTheInfo() throws Exception {
		start();
		((JMenuItem) viewer.getRightClickPopupMenu().getComponent(0)).doClick();
		// Clicking the popup entry brings the plug-in's window forward under its registered name
		// and shows exactly one info message.
		assertEquals("Tile Services", viewer.shown);
		assertEquals(Arrays.asList("Please select the imagery you want in the plugin tag on the right"), viewer.messages);
	}

	@Test
	public void configuredPatternsAreTheOnesTheNextLoadsRequest() throws Exception {
		start();
		// These answers reach the session only when the settings dialog opens, so they must be set
		// before the configure click.
		viewer.configAnswers.setProperty("tiles.hlpPattern", "http://tiles.test/here/${mode}/${type}/${quad_key}?app_id=${app_id}");
		viewer.configAnswers.setProperty("tiles.arcgisPattern", "http://tiles.test/arcgis/${quad_level}/${quad_x}/${quad_y}");
		viewer.configAnswers.setProperty("tiles.arcgisPatternBBox", "http://tiles.test/bbox?bbox=${bbox}");
		viewer.configAnswers.setProperty("nlp_app_id", "SAVED");
		button("configure plugin").doClick();

		List<String> rows = new ArrayList<String>();
		for (String[] row : viewer.configRows)
			rows.add(Arrays.toString(row));
		// Each row is {label, session key, hidden}; only app_id and app_code are masked.
		assertEquals(Arrays.asList("[HLP Pattern, tiles.hlpPattern, false]", "[ARCGis Tile Pattern, tiles.arcgisPattern, false]",
				"[ARCGis BBox Pattern, tiles.arcgisPatternBBox, false]", "[app_id, nlp_app_id, true]", "[app_code, nlp_app_code, true]"), rows);

		loadTiles("Load ARCGis Map Tiles");
		// The configured pattern places x 2200 before y 1343 at level 12.
		assertTrue(viewer.requests.contains("http://tiles.test/arcgis/12/2200/1343"));
		loadTiles("Load ARCGis BBox Tiles");
		// The bbox is minLon,minLat,maxLon,maxLat of the centre tile: column 2200 of 4096 starts
		// at 2200 / 4096 * 360 - 180 = 13.359375 and column 2201 at 13.447265625.
		assertTrue(viewer.requests.contains("http://tiles.test/bbox?bbox=13.359375,52.48278022207821,13.447265625,52.536273041459474"));
		// As in the other HERE tests, the click waits until the HERE modes have arrived.
		waitForHereModes();
		button("Load HERE Tiles").doClick();
		// ${mode} and ${type} default to normal.day and maptile, and the SAVED app_id from the
		// dialog replaces the ID that start() set.
		waitForRequest("http://tiles.test/here/normal.day/maptile/120210233222?app_id=SAVED");
	}

	@Test
	public void providerButtonLoadsCachesAndDrawsTheCentreTileAndItsNeighbours() throws Exception {
		start();
		loadTiles("Load ARCGis Map Tiles");
		List<String> requests = requestsStartingWith(ARCGIS);
		// The centre tile is requested first.
		assertEquals(ARCGIS + "12/1343/2200", requests.get(0));
		for (String request : requests)
			assertTrue(request, request.matches(".*/tile/12/134[234]/2(199|200|201)"));
		// Exactly nine, so no tile is requested twice.
		assertEquals(9, requests.size());
		assertTrue(controller.model.getImageTiles().containsKey("120210233222"));
		assertTrue(controller.model.getImageTiles().containsKey("120212010111")); // the neighbour at x 2199, y 1344

		assertTilesShow(true);
		assertTrue(button(ZOOM).isEnabled());
	}

	@Test
	public void offClearsTheTilesAndRestoresRoadsAndFillAreas() throws Exception {
		start();
		loadTiles("Load ARCGis Map Tiles");
		button("off").doClick();
		assertTrue(controller.model.getImageTiles().isEmpty());
		assertTilesShow(false);
		assertFalse(button(ZOOM).isEnabled());
	}

	@Test
	public void hereDropDownsListTheServersModesAndEachChoiceLoadsThem() throws Exception {
		start();
		waitForHereModes();
		// The info request carries the app id and code that start() put into the session.
		assertTrue(viewer.requests.contains("http://1." + HERE + "info?output=json&app_id=ID&app_code=CODE"));
		JComboBox<?> schemes = dropDowns().get(0);
		JComboBox<?> types = dropDowns().get(1);
		assertEquals(Arrays.asList((Object[]) TileServer.SCHEMES), items(schemes));
		List<Object> expectedTypes = new ArrayList<Object>(Arrays.asList((Object[]) TileServer.TILE_TYPES));
		// The type drop-down lists TileServer.TILE_TYPES followed by flowtile and traffictile.
		expectedTypes.addAll(Arrays.asList("flowtile", "traffictile"));
		assertEquals(expectedTypes, items(types));

		schemes.setSelectedItem("truck.day");
		// Choosing truck.day reloads the map tiles in that scheme, and the request gains
		// style=fleet.
		waitForRequest("http://1." + HERE + "maptile/newest/truck.day/12/2200/1343/256/png8?app_id=ID&app_code=CODE&style=fleet");
		types.setSelectedItem("traffictile");
		// Traffic tiles are requested from the host without the 1. prefix, still in the chosen
		// scheme.
		waitForRequest("http://" + HERE + "traffictile/newest/truck.day/12/2200/1343/256/png8?app_id=ID&app_code=CODE&style=fleet");
		schemes.setSelectedItem("truck.night");
		// truck.night requests carry no style=fleet.
		waitForRequest("http://" + HERE + "traffictile/newest/truck.night/12/2200/1343/256/png8?app_id=ID&app_code=CODE");
	}

	@Test
	public void failedHereInfoRequestLeavesNormalDay() throws Exception {
		Viewer offline = new Viewer(new Map(true), session);
		// Any URL containing this text makes Viewer.httpRequest throw IOException, so the HERE
		// info request fails.
		offline.failingRequest = "/maptile/2.1/info";
		start(offline, "RDF Display");
		JComboBox<?> schemes = dropDowns().get(0);
		waitFor("normal.day", () -> "normal.day".equals(schemes.getItemAt(0)));
		// After the failed info request the scheme drop-down holds normal.day alone.
		assertEquals(Arrays.asList("normal.day"), items(schemes));
	}

	@Test
	public void paintingLoadsTilesForACentreThatIsNeitherCachedNorLoading() throws Exception {
		start();
		loadTiles("Load ARCGis Map Tiles");
		// One degree east leaves the cached tiles behind: (14.405 + 180) / 360 * 4096 = 2211.9, so
		// the new centre is column 2211.
		viewer.getMapComponent().centerLon += 1;
		// Painting alone must start the load, since no button is clicked.
		paintCentre();
		waitForRequest(ARCGIS + "12/1343/2211");
	}

	@Test
	public void zoomLevelAboveTheProvidersMaximumRequestsNothing() throws Exception {
		start();
		waitForHereModes();
		viewer.getMapComponent().meterPerPixel = 0.05; // level 21, HERE serves up to 20
		button("Load HERE Tiles").doClick();
		viewer.getMapComponent().meterPerPixel = 0.1; // level 20
		// At level 20 the paint loads the tiles that the click at level 21 did not.
		paintCentre();
		waitFor("a level 20 tile", () -> requestsStartingWith("http://1." + HERE + "maptile/newest/normal.day/20/").size() > 0);
		// The click at level 21 must have requested nothing at that level.
		assertEquals(0, requestsStartingWith("http://1." + HERE + "maptile/newest/normal.day/21/").size());
	}

	@Test
	public void rotatedOrTiltedViewDrawsNoTilesAndRestoresRoadsUntilFlatAgain() throws Exception {
		start();
		loadTiles("Load ARCGis Map Tiles");
		MapComponent map = viewer.getMapComponent();
		map.rotationDegree = 45;
		assertTilesShow(false);
		// Clicking a provider while the view is rotated still draws no tiles.
		button("Load ARCGis Map Tiles").doClick();
		assertTilesShow(false);
		map.rotationDegree = 0;
		map.tiltRadian = 0.5;
		assertTilesShow(false);

		map.tiltRadian = 0;
		// Back to flat, the cached tiles show again without another click.
		assertTilesShow(true);

		map.rotationDegree = 45;
		// In 3D mode a rotated view still draws tiles.
		map.renderSettings.mode3D = true;
		assertNotEquals(WHITE, paintCentre());
	}

	@Test
	public void zoomButtonZoomsToTheResolutionOfTheFirstTile() throws Exception {
		start();
		loadTiles("Load ARCGis Map Tiles");
		// Before the click the view keeps the Viewer's 25 m per pixel.
		assertEquals(25, viewer.getMapComponent().meterPerPixel, 0);
		button(ZOOM).doClick();
		assertEquals(23.261826575771906, viewer.getMapComponent().meterPerPixel, 1e-9);
	}

	@Test
	public void tileThatIsNoSquareImageIsAnError() throws Exception {
		File tile = folder.newFile("tile.png");
		// 256 by 128 pixels, so the tile is not square.
		ImageIO.write(new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB), "png", tile);
		start();
		// A file URI with no placeholders, so every tile of the load reads this same image.
		viewer.configAnswers.setProperty("tiles.arcgisPattern", tile.toURI().toString());
		button("configure plugin").doClick();
		button("Load ARCGis Map Tiles").doClick();
		waitFor("the error", () -> viewer.messages.contains("Error loading image tile"));
		// The rejected image is not put into the cache.
		assertTrue(controller.model.getImageTiles().isEmpty());
	}
}
