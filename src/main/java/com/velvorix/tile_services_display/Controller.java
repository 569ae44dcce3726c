package com.velvorix.tile_services_display;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JMenuItem;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/** Main entry point for internet tile services plugin.
 *  Can display satellite/aerial imagery and map tiles for different renderers.
 *  Supports configuration of tile services and their download url 
 * 
 */
public class Controller implements Plugin {
	
	RDFViewerComponent mainComponent;
	Model model;
    ConfigPanel configPanel;
	com.velvorix.rdf_psf_lite_mapdisplay.Controller rdfDisplayPlugin; // rdf display plugin needed to draw RDF on top of the images
	
	private String name;
	public Properties userSessionState;
	
	Logger logger;
	
	

	
	
	/** called right after the plugin is created.
	 * ALWAYS called before init2()
	 * 
	 * @param userSessionState a java properties object shared between all plugins can be used to store settings or states. 
	 * */
    public void init1(String name, Element config, Properties userSessionState) throws Exception {
    	this.name = name; // name as defined in plugin xml, name mainly used for gui
    	this.userSessionState = userSessionState;
    	
		
		// init logging
		logger = Logger.getLogger(this.getClass());
	    logger.setLevel(Level.ALL);
	}
	
	
    
	/** called when the plugin is loaded after init1() was called.
     * safe to register gui elements here.
     * Warn user if something is wrong
     * 
     * @param mainComponent the main component.
     * */
	public void init2(RDFViewerComponent mainComponent) throws Exception {
		this.mainComponent = mainComponent;
		
		
		String strDisplayName = null;
		String strException = null;
		// The required display plugin depends on whether the loaded map database is RDF.
		if ( mainComponent.getMap().getDbIsRdf() ) {
			strDisplayName = "RDF Display";
			strException = "Aerial photo display plugin requires 'RDF Display' plugin";
		} else {
			strDisplayName = "LDM Display";
			strException = "Aerial photo display plugin requires 'LDM Display' plugin";
		}		
		
		// check for needed rdf display plugin
		this.rdfDisplayPlugin = (com.velvorix.rdf_psf_lite_mapdisplay.Controller)mainComponent.getPluginByName(strDisplayName);
		// Without the display plugin, init2 fails with a message naming the missing plugin.
		if ( rdfDisplayPlugin == null)
			throw new Exception(strException);
		
		
		// Order matters: ConfigPanel reads model.providers in its constructor, so the model must
		// exist first, and MapRenderer registers itself for drawing as it is built.
		model = new Model(this, userSessionState, mainComponent.getMap());
		new MapRenderer(mainComponent, model);
		configPanel = new ConfigPanel(this);
		
		// check state of GUI elements
		configPanel.checkGuiElementState();
		
		// window register
		configPanel.setName(name);
		mainComponent.pluginWindowRegister(configPanel, "Live Services");
		
		// register popup menu entry
		JMenuItem menuItem = new JMenuItem("Aerial Photo");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The window is found by the plugin name, the same name set on configPanel
					// above.
					mainComponent.pluginWindowShow(name);
					mainComponent.showInfoMessageBox("Please select the imagery you want in the plugin tag on the right");
				} catch (Exception e1) {
					e1.printStackTrace();
					mainComponent.showErrorMessageBox("Error showing aerial image", e1);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);

	}
	
	
	
	
    /** called by plugin to trigger main map area redraw
     * 
     * */
	public void redraw()
	{
		mainComponent.getMapComponent().repaint();
	}
	

	
	
	/** called when the plugin should save a value to the userSessionState properties object shared among all plugins
     * 
     * @param key save key or id 
     * @param value save value
     * */
	public void saveSessionState(String key, String value) {
		// Calls that arrive before init2 has created the model are ignored.
		if (model != null)
			model.saveSessionState(key, value);
	}
	
	

    /** called when the is plugin is shut down. You can do cleanup here.
     * */
    public void shutdown()
    {
    }
    
    

	/** called by model to show error messages
     * 
     * */
    public void showMessageBox(String text, Throwable e)
    {
    	mainComponent.showErrorMessageBox(text, e);
    }    
	    
	    
	/**
	 * Makes prov the current provider, marks it red and the previous one black, clears the tile
	 * cache when needed, and starts loading tiles unless prov is the "none" provider. A null prov
	 * is ignored.
	 */
	public void loadImageTiles(TileServiceProvider prov)
	{
		if (prov == null)
			return;
		
		
		// color handling if selected provider hasn't changed
		if ( model.currentProvider != null ) {
			model.currentProvider.setColor(Color.BLACK);
		}
		// The cache is cleared when the provider changes or its request string was edited, so
		// tiles from an old URL pattern are never mixed with new ones.
		if ( model.currentProvider != prov ||  model.lastRequestString.equals( prov.requestString ) == false ) {
			// delete tile cache if new provider is chosen or request string did change
			model.clearImageTiles();
			model.setTiltWarningShown( false );
			model.lastRequestString = prov.requestString;
		}
		model.currentProvider = prov;
		model.currentProvider.setColor(Color.RED);
		
		// For the "none" provider no tiles are requested, but road colouring and fill areas are
		// still rechecked and the map redrawn.
		if ( model.currentProvider.isNone ) {
			configPanel.checkGuiElementState();
			
			model.checkColoringOfRoads();
			model.checkSetFillAreas();
			redraw();
			return;
		}
		
		
		try {
			configPanel.checkGuiElementState();
			
			model.checkColoringOfRoads();
			model.checkSetFillAreas();
			model.loadImageTiles();
			redraw();
		}
		catch(Exception e) {
			showMessageBox("Error loading Image Tiles", e);
		}
	}

	  
	  

	      

	       
  
}
