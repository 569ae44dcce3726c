package com.velvorix.tile_services_display;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;

import org.apache.log4j.Logger;

public class MapRenderer implements MDWorkflowElement
{
	private Model model;
	
	
	public MapRenderer( RDFViewerComponent mainComponent, Model model) {
        this.model = model;
        
        // register work flow element for map drawing
  		mainComponent.getMapComponent().addWorkflowElement(this, -100);
  		
  		model.setTiltWarningShown(false);
	}
	
	
	
	public void render(MDContext context) throws Exception
	{
		
		// test if there is anything to draw
        if ( model.currentProvider == null || model.currentProvider.isNone )
            return;
        
        
        // draw only if we are in a non rotated/tilted map mode (because tile image would not match) or in 3D mode
        boolean imageDrawAllowed = true;
        // Tiles are laid out north-up and flat, so they are drawn under tilt or rotation only in
        // 3D mode.
        if( (context.getTiltRadian() != 0.0 ||  context.getRotationDegreeNorthClockwise()!= 0.0) && !context.renderSettings.mode3D ) {
        	// deny image drawing in rotation or tilt mode but inform one user about that
	        imageDrawAllowed = false;
	        
	        // The warning is logged once per stretch of tilt or rotation. Road colouring and fill
	        // areas are rechecked only when the mode switches, not on every frame.
	        if ( model.getTiltWarningShown() == false ) {
	        	Logger.getLogger(this.getClass()).warn("Warning: No Tile Service Images drawn in tilt / rotation map mode");
	        	model.setTiltWarningShown(true);
	        	model.checkColoringOfRoads();
	        	model.checkSetFillAreas();
	        }
        } else {
        	if ( model.getTiltWarningShown() == true ) {
        		model.setTiltWarningShown(false);
            	model.checkColoringOfRoads();
            	model.checkSetFillAreas();
        	}
        }
        if ( !imageDrawAllowed )
        	return;
        
        
        // draw available image tiles
        synchronized (model) {
        	String strQuadMid = model.getQuadKeyForCurrentScreenMidPoint();					
        	// A new load starts only when the screen-centre tile is neither cached nor already
        	// loading, so repaints do not start duplicate downloads.
        	if ( !model.getIsQuadKeyAlreadyCached(strQuadMid) && !model.getIsQuadKeyInWork(strQuadMid)) {						
        		model.controller.loadImageTiles(model.currentProvider);
        	}
        	
        	// render the cached image tiles
			for(ImageTile tile : model.getImageTiles().values()) {
    			context.renderImage(tile.imageCenterLatLonZ, tile.image, model.imageResolutionMeterPerPixelXY, 0);
			}
		}
	}

	
	

}
