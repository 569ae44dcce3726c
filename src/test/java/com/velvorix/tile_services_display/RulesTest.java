/*
 * Checks the tile arithmetic directly on controller.model after start(), then the expansion of
 * every placeholder by configuring an ArcGIS pattern that uses them all and loading at three zoom
 * levels.
 */
package com.velvorix.tile_services_display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tile arithmetic that the tile jobs rest on: quad keys, zoom levels and the request pattern's placeholders. */
public class RulesTest extends PluginTestCase {

	@Test
	public void quadKeysTheirTilesAndTheirCentres() throws Exception {
		start();
		Model model = controller.model;
		// At level 12 this point is tile x 2200, y 1343; taking one bit of each from the top, each
		// digit is the x bit plus twice the y bit, giving 120210233222.
		assertEquals("120210233222", model.getQuadKeyWgs(52.52, 13.405, 12, 0, 0));
		// The last two arguments shift the tile: x 2201 and y 1342 change only the last digit,
		// from 2 to 1.
		assertEquals("120210233221", model.getQuadKeyWgs(52.52, 13.405, 12, 1, -1));
		assertArrayEquals(new int[] { 2200, 1343, 12 }, model.quadKeyToXYZ("120210233222"));
		// The centre of column 2200 is at longitude 2200.5 / 4096 * 360 - 180 = 13.4033203125; an
		// empty key gives all zeros.
		assertArrayEquals(new double[] { 52.50953477032728, 13.4033203125, 0 }, model.getQuadKeyCenterCoordinatesLatLonZ("120210233222"), 1e-9);
		assertArrayEquals(new double[] { 0, 0, 0 }, model.getQuadKeyCenterCoordinatesLatLonZ(""), 1e-9);
	}

	@Test
	public void zoomLevelAtTheEdgesOfItsResolutions() throws Exception {
		start();
		Model model = controller.model;
		// Each pair straddles the metres per pixel at which the level changes: 0.0186 still gives
		// level 23, while 0.0187 gives only 22.
		assertEquals(23, model.getZoomLevel(0.0186));
		assertEquals(22, model.getZoomLevel(0.0187));
		assertEquals(13, model.getZoomLevel(19.1092));
		assertEquals(12, model.getZoomLevel(19.1093));
		assertEquals(1, model.getZoomLevel(78271.516));
		assertEquals(0, model.getZoomLevel(78271.517));
	}

	@Test
	public void everyPlaceholderOfTheRequestPatternAtLevelTwoThreeAndDeeper() throws Exception {
		start();
		// A pattern using every placeholder; in all three expected URLs ${lbsp_token} expands to
		// nothing.
		viewer.configAnswers.setProperty("tiles.arcgisPattern", "http://tiles.test/p/${server_rr}/${server_rr_abc}/${quad_key}/${quad_key_last_char}/"
				+ "${quad_x}/${quad_y}/${quad_level}/${app_id}/${app_code}/${lbsp_token}/${lwM}/${twM}/${zF}?bbox=${bbox}");
		button("configure plugin").doClick();
		viewer.getMapComponent().centerLon = -100;
		viewer.getMapComponent().centerLat = 40;
		// At -100, 40 these resolutions give levels 2, 3 and 4, tiles x 0, 1, 3 and y 1, 3, 6, and
		// so quad keys 02, 023 and 0231.
		double[] meterPerPixel = { 30000, 15000, 7000 };
		String[] expected = {
				"http://tiles.test/p/1/b/02/2/0/1/2/ID/CODE//-134217728/67108864/262144?bbox=-180.0,0.0,-90.0,66.51326044311186",
				"http://tiles.test/p/1/b/023/3/1/3/3/ID/CODE//-100663296/33554432/131072?bbox=-135.0,0.0,-90.0,40.97989806962013",
				"http://tiles.test/p/1/b/0231/1/3/6/4/ID/CODE//-83886080/33554432/65536?bbox=-112.5,21.943045533438177,-90.0,40.97989806962013" };
		for (int i = 0; i < expected.length; i++) {
			viewer.getMapComponent().meterPerPixel = meterPerPixel[i];
			button("Load ARCGis Map Tiles").doClick();
			waitForRequest(expected[i]);
		}
	}
}
