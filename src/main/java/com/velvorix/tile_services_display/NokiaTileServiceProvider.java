package com.velvorix.tile_services_display;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/** GUI and access to the Nokia Location Platform (NLP)'s tile service. Will not work without valid NLP credentials.
 */
public class NokiaTileServiceProvider
extends TileServiceProvider
implements Runnable
{
  /** The service URI to request available configuration modes for loading the tiles. */
  private String infoUri = "http://1.maps.nlp.nokia.com/maptile/2.1/info?output=json";
  /** The service URI to request loading the tiles in a certain mode. */
  String requestStringPrototype = "";

  /** The drop-down menu where the possible schemes, as returned by querying the NLP service, are displayed
   *  and can be selected to consequently load map tiles in that scheme.
   *  The selected scheme replaces ${mode} in the request pattern.
   *  The flow/traffic tiles do not appear here, see {@link #typeSelection} instead. */
  private JComboBox<String> schemeSelection;
  /** The drop-down menu where the possible tile types, as returned by querying the NLP service, are displayed
   *  and can be selected to consequently load map tiles of the according type.
   *  Types can be e.g. the actual underlying map, or flow tiles to visualize traffic.
   *  The selected type replaces ${type} in the request pattern. */ 
  private JComboBox<String> typeSelection;

  
  /** Configures this service. @see TileServiceProvider#TileServiceProvider(boolean, String, Controller, String, int) */
  public NokiaTileServiceProvider( boolean isNone, String buttonText, Controller controller, String requestString, int maxZoom  )
  {
    super(isNone, buttonText, controller, requestString, maxZoom);
    // Keeps the pattern with its ${mode} and ${type} placeholders. Every load substitutes into
    // this copy, because requestString is overwritten.
    this.requestStringPrototype = requestString;
  }


  /** GUI for this service, with drop-down menus to select the tile scheme and the tile type. */
  public JPanel createPanel()
  {
    JPanel p = new JPanel(new BorderLayout());
    button = new JButton(buttonText);
    // The button and both menus are enabled only after requestModes has filled them in the
    // background.
    button.setEnabled(false); //modes are not loaded yet, so disable
    button.addActionListener(new ActionListener()
                             {
                               public void actionPerformed(ActionEvent e){
                                 loadImageTiles();
                               }
                             }
                            );
    p.add(button, BorderLayout.WEST);

    /* The menus with schemes and types */
    JPanel modesPanel = new JPanel(new GridLayout(0, 2));

    this.schemeSelection = new JComboBox<String>(new String[]{"Loading schemes..."});
    schemeSelection.setEnabled(false); //modes are not loaded yet, so disable
    this.typeSelection = new JComboBox<String>(new String[]{"Loading types..."});
    typeSelection.setEnabled(false); //modes are not loaded yet, so disable

    modesPanel.add(schemeSelection);
    modesPanel.add(typeSelection);
    
    p.add(modesPanel,BorderLayout.CENTER);

    /* Fill the menus in the background */
    Thread thread = new Thread(this);
    thread.setName("Query NLP Tile Service Modes");
    thread.start();

    return p;
  }


  /** Fills the selected scheme and type into the request pattern and loads the tiles. */
  private void loadImageTiles()
  {
    if ( this.schemeSelection.getSelectedItem() != null) {
      // If no scheme is selected, requestString keeps its previous value.
      this.requestString = this.requestStringPrototype.replace("${mode}", this.schemeSelection.getSelectedItem().toString() );
    }
    if ( this.typeSelection.getSelectedItem() != null) {
      this.requestString = this.requestString.replace("${type}", this.typeSelection.getSelectedItem().toString());
    }
    
    // Truck schemes that are not night schemes get the fleet style appended.
    if(this.requestString.contains("truck") && !this.requestString.contains("night"))
      this.requestString += "&style=fleet";
    
    // Traffic tiles are requested from the host without the round-robin server prefix.
    if(this.requestString.contains("traffictile"))
      this.requestString = this.requestString.replace("${server_rr}.", "");
    controller.loadImageTiles(this);
  }


  
  
  /** Query NLP servers for possible configuration modes */
  @Override
  public void run()
  {
    requestModes();
  }
  private void requestModes()
  {
    try{
	    String appId = controller.model.userSessionState.getProperty("nlp_app_id");
	    String appCode = controller.model.userSessionState.getProperty("nlp_app_code");

	    controller.logger.info("Requesting available NLP display tile layers...");
	    String uri = (this.infoUri + "&app_id="+appId+"&app_code="+appCode);
	    // The credentials are masked in the log. Only the uri above carries them.
	    controller.logger.info(this.infoUri + "&app_id=***&app_code=***");
	    InputStream is = controller.mainComponent.httpRequest(uri, null, null, new String[]{null}, new String[]{null});
	    String json = IOUtils.toString(is, "UTF-8"); //extract the json from the http request

      //--- remove the trailing comma that makes the server's JSON response invalid
      if(json.contains("},\n   ]")) {
          json = json.replace("},\n   ]", "}\n   ]");
      }

	    //change the JSON string into a JSON object
	    ObjectMapper mapper= new ObjectMapper(); //can be reused
	    JsonNode rootNode = mapper.readTree(json);
			if (rootNode == null){
				throw new Exception("Error looking up NLP display modes: Found no JSON root node in response");
			}

			// findValue returns the first "scheme" field anywhere in the tree, and findValues
			// collects every "id" beneath it at any depth.
			JsonNode schemeNode = rootNode.findValue("scheme");
			if(schemeNode == null){
				throw new Exception("Error looking up NLP display modes: Found no JSON scheme node in response");
			}
      List<JsonNode> schemeNodes = schemeNode.findValues("id");
      
      
      //--- update GUI
      schemeSelection.removeAllItems();
      if (schemeNodes == null){
        schemeSelection.addItem("No schemes found");
        schemeSelection.setEnabled(false);
        button.setEnabled(false);
      }
      else{
        schemeSelection.setEnabled(true);
        button.setEnabled(true);
        for (JsonNode curMode: schemeNodes) {
          schemeSelection.addItem(curMode.getTextValue());
        }
      }
      // The listener is added after filling. Adding the first item to an empty combo box selects
      // it and fires an action event, which would otherwise start a load.
      schemeSelection.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){loadImageTiles();}});
      

      JsonNode typeNode = rootNode.findValue("tiletype");
      if(typeNode == null){
        throw new Exception("Error looking up NLP display modes: Found no JSON type node in response");
      }
      List<JsonNode> typeNodes = typeNode.findValues("id");

      //--- update GUI
      typeSelection.removeAllItems();
      if (typeSelection == null){
          typeSelection.addItem("No types found");
          typeSelection.setEnabled(false);
          button.setEnabled(false);
      }
      else{
          typeSelection.setEnabled(true);
          button.setEnabled(true);
          for (JsonNode curMode: typeNodes) {
              typeSelection.addItem(curMode.getTextValue());
          }
          // These two types are always added after the types from the response.
          typeSelection.addItem("flowtile");
          typeSelection.addItem("traffictile");
      }
      typeSelection.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){loadImageTiles();}});

    }
    /* Any error on loading the modes will resort to default string below - which may or may not work */
    catch (Exception ex){
    	// Only the scheme menu gets a fallback value. The type menu and the button keep the state
    	// they had when the error occurred.
    	schemeSelection.removeAllItems();
    	schemeSelection.addItem("normal.day");
    	ex.printStackTrace();
    	controller.logger.error("Error loading Nokia MRS Service info: "+ex.getMessage()+"\n" +
				"You might have no Internet connection, or no valid NLP credentials", ex);
    }
  }
  
  
}
