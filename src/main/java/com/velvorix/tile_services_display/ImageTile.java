/*
 * Downloads one map tile on its own thread. The thread fills in the provider's URL template,
 * fetches and decodes the image, and accepts only square, non-empty images. It then stores the
 * tile in the model while holding the model's lock, which rendering also takes. The first tile of
 * a request also sets the model's meters-per-pixel and starts one more ImageTile for each other
 * cell of a screen-sized grid, rotating a server counter across them. Every tile ends by asking
 * for a redraw, and any failure is shown as an error message.
 */
package com.velvorix.tile_services_display;

import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageTile extends Thread {

	
	private double lat;
	private double lon;
	private int zoom;
	private String quadKey;
	private Model model;
	private TileServiceProvider provider;
	private int server_rr;
	private boolean firstImage;
	
	
	double[] imageCenterLatLonZ;
	BufferedImage image;

	/**
	 * start() is the last step, so constructing an ImageTile launches the download, and all fields
	 * are already set when the thread begins.
	 */
	public ImageTile(double lat, double lon, int zoom, String quadKey, Model model, TileServiceProvider provider, int server_rr, boolean firstImage) throws Exception {
		
		this.lat = lat;
		this.lon = lon;
		this.zoom = zoom;
		this.quadKey = quadKey;
		this.model = model;
		this.provider = provider;
		this.server_rr = server_rr;
		this.firstImage = firstImage;
		
		this.setName("SatImageTileLoader");
		
		
		if ( firstImage )
			model.controller.logger.info("\n----------------------\n");
		
		start();
	}
	
	
	public void run() {
		try {
			load();
		}
		catch(Exception e) {
			model.controller.showMessageBox("Error loading image tile", e);
		}
	}
	
	
	private void load() throws Exception {
		imageCenterLatLonZ = model.getQuadKeyCenterCoordinatesLatLonZ(quadKey);
		
		// request image tile from server
		String request = getRequestString(quadKey);
			
		InputStream is = model.controller.mainComponent.httpRequest(request, null, null, new String[]{null}, new String[]{null}) ;
		image = ImageIO.read(is);	
		
		// check if the loaded image is valid
		int imageWidthPixel = image.getWidth();
		int imageHeightPixel = image.getHeight();
	    if ( firstImage )
			model.controller.logger.info("Got " + imageWidthPixel + " x " + imageHeightPixel + " image");
		
		// If ImageIO.read finds no decoder it returns null, getWidth then throws, and run reports
		// that like any other failure.
		if ( imageWidthPixel <= 0 || imageHeightPixel <= 0 || imageWidthPixel != imageHeightPixel ) {
			throw new Exception("Invalid image size");
		}

		synchronized (model) {
			model.addImageTile(quadKey, this);
		}
	
		
		if ( firstImage ) {
			// calculate initial approximate resolution in x and y (latitue does affect resolution in y direction)
			model.imageResolutionMeterPerPixelXY = new double[2];
			// The x resolution scales with the cosine of the centre latitude and is divided by 2
			// to the power of the quad-key length, times the width; a length-3 key with a
			// 256-pixel image divides by 8 × 256 = 2048.
			model.imageResolutionMeterPerPixelXY[0] = Math.cos( imageCenterLatLonZ[0] * Math.PI / 180) * 3.6E07 * 1.113238715696961 / ( (1<<quadKey.length())*imageWidthPixel );  
			model.imageResolutionMeterPerPixelXY[1]  = model.imageResolutionMeterPerPixelXY[0];
			model.controller.mainComponent.getMapComponent().setResolutionYMeterPerPixel(model.imageResolutionMeterPerPixelXY[1], false);
			model.controller.logger.info("Requesting Quad Key level " + quadKey.length() + " = " + model.imageResolutionMeterPerPixelXY[0] + " mpp");
		}
		
		
		
		// load rest of visible image tiles
		if ( firstImage ) {
			MDContext mdContext = model.getMDContext();
			// Screen size in tiles is rounded, 1.5 is added and the result truncated: a 600-pixel
			// height with 256-pixel tiles gives 2 + 1.5 = 3.5, so 3, and dy runs from -1 to 1; a
			// width of 1000 gives 5, so 14 neighbours start.
			int tilesVertical = (int)(Math.round(mdContext.getScreenHeight() / (double)imageWidthPixel) + 1.5);
			int tilesHorizontal = (int)(Math.round(mdContext.getScreenWidth() / (double)imageWidthPixel) + 1.5);
			for ( int dy=-tilesVertical/2 ; dy<=tilesVertical/2 ; dy++) {
				for ( int dx=-tilesHorizontal/2 ; dx<=tilesHorizontal/2 ; dx++) {
					if ( dy != 0 || dx != 0) {
						// load image tile
						server_rr++;
						if (server_rr >= 4)
							server_rr = 1;
						new ImageTile(lat, lon, zoom, model.getQuadKeyWgs(lat, lon, zoom, dx, dy), model, provider, server_rr, false);
					}
				}
			}
		}
		
		model.controller.redraw();
	}
	
	
	private String getRequestString(String quadKey)
	{
		String request = provider.requestString;
		String toLog = request;
		int[] coords = model.quadKeyToXYZ(quadKey);
		
		// A value of 1 gives b, 2 gives c, and anything else, including 3, gives a.
		String server_rr_abc = "a";
		if (server_rr == 1)	server_rr_abc = "b";
		else if (server_rr == 2) server_rr_abc = "c";
		request = request.replace("${server_rr}", Integer.toString(server_rr));
		request = request.replace("${server_rr_abc}", server_rr_abc);
		request = request.replace("${quad_key}", quadKey);
		// quadKey must be non-empty or substring throws; the earlier ${quad_key} replacement
		// cannot match here because of its closing brace.
		request = request.replace("${quad_key_last_char}", quadKey.substring(quadKey.length()-1, quadKey.length()));
		request = request.replace("${quad_x}", Integer.toString(coords[0]));
		request = request.replace("${quad_y}", Integer.toString(coords[1]));
		request = request.replace("${quad_level}", Integer.toString(coords[2]));		
		request = request.replace("${app_id}", model.app_id==null?"":model.app_id);		
		request = request.replace("${app_code}", model.app_code==null?"":model.app_code);
		request = request.replace("${lbsp_token}", model.lbsp_token==null?"":model.lbsp_token);
		request = request.replace("${lwM}", Integer.toString(getLwM(coords[0], coords[1], coords[2])));
		request = request.replace("${twM}", Integer.toString(getTwM(coords[0], coords[1], coords[2])));
		request = request.replace("${zF}", Integer.toString(getZf(coords[2])));
		request = request.replace("${bbox}", tileToBBox(coords[0], coords[1], coords[2]));
		
		// debug string
		toLog = toLog.replace("${server_rr}", Integer.toString(server_rr));
		toLog = toLog.replace("${server_rr_abc}", server_rr_abc);
		toLog = toLog.replace("${quad_key}", quadKey);
		toLog = toLog.replace("${quad_key_last_char}", quadKey.substring(quadKey.length()-1, quadKey.length()));
		toLog = toLog.replace("${quad_x}", Integer.toString(coords[0]));
		toLog = toLog.replace("${quad_y}", Integer.toString(coords[1]));
		toLog = toLog.replace("${quad_level}", Integer.toString(coords[2]));		
		// The logged copy repeats every substitution but writes *** for the app id, app code and
		// token.
		toLog = toLog.replace("${app_id}", "***");		
		toLog = toLog.replace("${app_code}", "***");
		toLog = toLog.replace("${lbsp_token}", "***");
		toLog = toLog.replace("${lwM}", Integer.toString(getLwM(coords[0], coords[1], coords[2])));
		toLog = toLog.replace("${twM}", Integer.toString(getTwM(coords[0], coords[1], coords[2])));
		toLog = toLog.replace("${zF}", Integer.toString(getZf(coords[2])));
		toLog = toLog.replace("${bbox}", tileToBBox(coords[0], coords[1], coords[2]));

		
		model.controller.logger.debug(toLog);
		return request;
	}
	
	
	// define a few math funtions for HERE tile requests
	private static int getLwM(int col, int row, int level) {
		// z2 is 2 to the power of 20 minus level; at level 4 with col 10, d = 8 and the result is
		// (10 - 8) × 256 × 65536 = 33554432. Levels below 2 return -1.
		int z2 = (int)Math.round(Math.pow(2, 21-level-1));
	    int ret = -1;
	    if (level == 2 ) {
	      ret = (col - 2) * 256 * z2;
	    } else if (level  ==  3 ) {
	      int d = (int)Math.round(Math.pow(2, level-3));
	      ret = (col - d - 3) * 256 * z2;
	    } else if (level > 3 ) {
	      int d = (int)Math.round(Math.pow(2, level-1));
	      ret = (col - d) * 256 * z2;
	    }
	    return ret;
	  }
	  
	  private static int getTwM(int col, int row, int level) {
	    int z2 = (int)Math.round(Math.pow(2, 21-level-1));
	    int ret = -1;
	    if (level == 2 ) {
	      ret = row * 256 * z2;
	    } else if (level == 3 ) {
	      int d = (int)Math.round(Math.pow(2, level-3));
	      // The row is subtracted, so the offset shrinks as the row grows; at level 3 this is 4 -
	      // row.
	      ret = (d - row + 3) * 256 * z2;
	    } else if (level > 3 ) {
	      int d = (int)Math.round(Math.pow(2, level-1));
	      ret = (d - row) * 256 * z2;
	    }
	    return ret;
	  }
	  
	  private static int getZf(int level)
	  {
          return (int)Math.round(Math.pow(2, 21-level-1));
	  }

	  /**
	   * Returns west,south,east,north in degrees, with row y + 1 as the southern edge; x = 0, y =
	   * 0, z = 1 gives -180.0,0.0,0.0 and about 85.0511 for north.
	   */
	  static private String tileToBBox(int x, int y, int z) {
		    double north = 90.0, south = -90, east = 180.0, west = -180;
		    north = tileToLat(y, z);
		    south = tileToLat(y + 1, z);
		    west = tileToLng(x, z);
		    east = tileToLng(x + 1, z);
		    return "" + west + "," + south + "," + east + "," + north;
		}
			  
	private static double tileToLat(int y, int z) {
	    // Standard Web Mercator row-to-latitude: n runs from π at row 0 down to -π at row 2^z.
	    double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
	    return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	private static double tileToLng(int x, int z) {
	    return (x / Math.pow(2.0, z) * 360.0 - 180.0);
	}  

}
