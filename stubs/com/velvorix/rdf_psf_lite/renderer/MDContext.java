package com.velvorix.rdf_psf_lite.renderer;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/** Stand-in for the map renderer's context of one view: screen size, centre, resolution, rotation and tilt,
 *  and the graphics being painted (null outside painting). It projects with a Mercator projection scaled
 *  to true metres at the view's centre, so tiles drawn at their centres meet edge to edge. */
public class MDContext {

	public static class RenderSettings {
		public boolean mode3D;
	}

	private static final double EARTH_RADIUS_METER = 6378137.0;

	public final RenderSettings renderSettings;
	private final Graphics2D graphics;
	private final int screenWidth;
	private final int screenHeight;
	private final double centerLon;
	private final double centerLat;
	private final double meterPerPixel;
	private final double rotationDegree;
	private final double tiltRadian;

	public MDContext(Graphics2D graphics, int screenWidth, int screenHeight, double centerLon, double centerLat,
			double meterPerPixel, double rotationDegree, double tiltRadian, RenderSettings renderSettings) {
		this.graphics = graphics;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.centerLon = centerLon;
		this.centerLat = centerLat;
		this.meterPerPixel = meterPerPixel;
		this.rotationDegree = rotationDegree;
		this.tiltRadian = tiltRadian;
		this.renderSettings = renderSettings;
	}

	public int getScreenWidth() { return screenWidth; }
	public int getScreenHeight() { return screenHeight; }
	public double getScaleYMeterPerPixel() { return meterPerPixel; }
	public double getTiltRadian() { return tiltRadian; }
	public double getRotationDegreeNorthClockwise() { return rotationDegree; }
	public Graphics2D getGraphics() { return graphics; }

	private static double mercator(double latDegree) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latDegree) / 2));
	}

	private double pixelPerRadian() {
		return EARTH_RADIUS_METER * Math.cos(Math.toRadians(centerLat)) / meterPerPixel;
	}

	public void screenToMap(int x, int y, double[] lonLat) {
		double a = Math.toRadians(rotationDegree);
		double dx = x - screenWidth / 2.0, dy = y - screenHeight / 2.0;
		// undo the view's rotation
		double ux = dx * Math.cos(a) + dy * Math.sin(a);
		double uy = -dx * Math.sin(a) + dy * Math.cos(a);
		lonLat[0] = centerLon + Math.toDegrees(ux / pixelPerRadian());
		lonLat[1] = Math.toDegrees(2 * Math.atan(Math.exp(mercator(centerLat) - uy / pixelPerRadian())) - Math.PI / 2);
	}

	public Point2D.Double mapToScreen(double lon, double lat) {
		double a = Math.toRadians(rotationDegree);
		double ux = Math.toRadians(lon - centerLon) * pixelPerRadian();
		double uy = (mercator(centerLat) - mercator(lat)) * pixelPerRadian();
		return new Point2D.Double(screenWidth / 2.0 + ux * Math.cos(a) - uy * Math.sin(a),
				screenHeight / 2.0 + ux * Math.sin(a) + uy * Math.cos(a));
	}

	/** Draws the image centred on the given position at its own resolution in meters per pixel. */
	public void renderImage(double[] latLonZ, BufferedImage image, double[] mppXY, int layer) {
		Point2D.Double center = mapToScreen(latLonZ[1], latLonZ[0]);
		AffineTransform t = AffineTransform.getTranslateInstance(center.x, center.y);
		t.rotate(Math.toRadians(rotationDegree));
		t.scale(mppXY[0] / meterPerPixel, mppXY[1] / meterPerPixel);
		t.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
		graphics.drawImage(image, t, null);
	}
}
