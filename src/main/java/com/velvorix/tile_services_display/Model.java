/*
 * Picks, caches and requests background image tiles for the map view and switches road colors and
 * area filling to suit them. The constructor reads credentials and URL patterns from the session
 * properties, writes defaults back for missing patterns, and builds the provider list with the
 * "off" entry selected. loadImageTiles turns the screen midpoint and scale into a zoom level and
 * quadkey, then constructs an ImageTile with this model unless that quadkey is already cached. The
 * quadkey helpers convert between latitude/longitude, tile X/Y and quadkey strings. The
 * tilt-warning flag and the current provider together decide whether roads are recolored and
 * whether areas are filled.
 */
package com.velvorix.tile_services_display;

import com.velvorix.RDF_Viewer.RDFViewerProperties;
import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Model
{
  /** A reference to the controller */
  Controller  controller;
  /** A reference to the map */ 
  Map map;
  /** All available tile service settings, including no tiles at all */
  List<TileServiceProvider> providers;
  /** The currently selected tile service provider */
  TileServiceProvider currentProvider;
  /** The session properties, which also hold the tile service configuration. */
  public RDFViewerProperties userSessionState;

  /**
   * X/Y pair; only index 1 is read, by zoomToCurrentImageMpp.
   */
  double[] imageResolutionMeterPerPixelXY;

  public String lastRequestString = "";
  
  /** The NLP credentials stored in the session properties. They are accessed there through the 
   * keys "nlp_app_id" and "nlp_app_code" . */
  String app_code = "";
  String app_id = "";
  String lbsp_token = "";

  /**
   * The service URL pattern to load HERE ImageTiles
   * ${server_rr} is the initial server id to load... see ImageTile class
   */
  String hlpPattern ="";
  
  /**
   * The service URL pattern to load ArcGis ImageTiles
   */
  String arcGisPattern = "";
  /**
   * The service URL pattern to load ArcGis ImageTiles as BoundingBox
   */
  String arcGisPatternBBox = "";

  /**
   * Tiles keyed by quadkey; every access locks on this map, and it is emptied whenever the zoom
   * level changes.
   */
  private HashMap<String, ImageTile> m_hashImageTiles;

  /**
   * Starts at -1, which no quadkey length can match, so the first loadImageTiles call always
   * clears the cache.
   */
  private int m_iCurrQuadkeyLevel;
  private String m_strCurrQuadkeyLoading;
  
  /** Whether there was a map tilt warning issued, during which the tile layers are designed to be deactivated. */
  private boolean m_btiltRotationWarningShown;
  
  /**
   * Created on the first recolorRoads call and kept afterwards, so later calls never overwrite the
   * original colors with magenta.
   */
  private java.util.Map<FeatureType, Color> roadColorBackup;
  
  /** Whether the roads are currently recolored to stand out over the image tiles. */
  private boolean m_bRecoloringRoadActive;


  public Model(Controller controller, Properties userSessionState, Map map) throws Exception
  {
    this.controller = controller;
    this.userSessionState = (RDFViewerProperties) userSessionState;
    this.map = map;
    
    m_hashImageTiles = new HashMap<String, ImageTile>();
    m_iCurrQuadkeyLevel = -1;
    m_strCurrQuadkeyLoading = "";
    
    getConfiguration();
    
    // getProperty returns null for an absent key, so a missing pattern gets this default, which is
    // also written back into the session properties.
    if(hlpPattern == null) {
      hlpPattern =  "http://${server_rr}.maps.nlp.nokia.com/maptile/2.1/${type}/newest/${mode}/${quad_level}/${quad_x}/${quad_y}/256/png8?app_id=${app_id}&app_code=${app_code}";
      userSessionState.put("tiles.hlpPattern", hlpPattern);
    }
    
    if(arcGisPattern == null) {
      arcGisPattern =  "http://server.arcgisonline.com/ArcGIS/rest/services/USA_Topo_Maps/MapServer/tile/${quad_level}/${quad_y}/${quad_x}";
      userSessionState.put("tiles.arcgisPattern", arcGisPattern);
    }
    
    if(arcGisPatternBBox == null) {
      arcGisPatternBBox =  "http://sampleserver1.arcgisonline.com/ArcGIS/rest/services/Demographics/ESRI_Population_World/MapServer/export?dpi=96&transparent=true&format=png8&bbox=${bbox}&bboxSR=432&imageSR=4326&f=image&size=256,256";
      userSessionState.put("tiles.arcgisPatternBBox", arcGisPatternBBox);
    }
    
    providers = new ArrayList<TileServiceProvider>();
    // The "off" entry has isNone set and max zoom -1; since getZoomLevel never returns below 0,
    // loadImageTiles never creates a tile for it.
    providers.add(new TileServiceProvider(true, "off", controller, "", -1));
    providers.add(new NokiaTileServiceProvider(false, "Load HERE Tiles", controller, hlpPattern, 20));
    providers.add(new TileServiceProvider(false, "Load ARCGis Map Tiles", controller, arcGisPattern, 23));
    providers.add(new TileServiceProvider(false, "Load ARCGis BBox Tiles", controller, arcGisPatternBBox, 23));

    // Further providers only for internal users; each max zoom value limits which getZoomLevel
    // results loadImageTiles will request.
    if(controller.mainComponent.isInternalUser()){
    	// Load OSM
    	providers.add(new TileServiceProvider(false, "Load OSM Map Tiles", controller,
    			"http://${server_rr_abc}.tile.openstreetmap.org/${quad_level}/${quad_x}/${quad_y}.png", 18));
    	// Load Google
    	providers.add(new TileServiceProvider(false, "Load Google Map Tiles", controller,
    			"http://mt${server_rr}.google.com/vt/lyrs=m@142&hl=de&x=${quad_x}&y=${quad_y}&z=${quad_level}&s=Gal", 21));
    	// Load TomTom
    	providers.add(new TileServiceProvider(false, "Load Tomtom Map Tiles", controller,
    			"http://wms04.routes.tomtom.com/lbs/map/1/basic/${quad_level}/${quad_x}/${quad_y}/YOUR_TOMTOM_API_KEY;v=3;l=en;m=png", 17));
    	// Nokia Speed Limit Layer
    	providers.add(new TileServiceProvider(false, "Load Nokia Dyn. Speed Limit Layer", controller,
    	"http://tiledemo.example/ame/db/http-proxy/WebTileService/ImageSpeedLimit.aspx?DB=TileDB2011Q3&Quadkey=${quad_key}", 22));
    	// Bing Map tiles
    	providers.add(new TileServiceProvider(false, "Load Bing Map Tiles", controller,
    	"http://ecn.t${quad_key_last_char}.tiles.virtualearth.net/tiles/r${quad_key}?g=618&mkt=de-de&lbl=l1&stl=h&shading=hill&n=z", 23));  
    	// MapBox Map tiles
    	providers.add(new TileServiceProvider(false, "Load MapBox Map Tiles", controller,
    	"http://${server_rr_abc}.tiles.mapbox.com/v3/examples.map-vyofok3q/${quad_level}/${quad_x}/${quad_y}.png", 17));
    	
    	// MapMyIndia Map tiles
    	providers.add(new TileServiceProvider(false, "Load MapMyIndia Map Tiles", controller,
    	"http://mt${server_rr}.mapmyindia.com/MapServer/MapServer.aspx?lwM=${lwM}&twM=${twM}&zf=${zF}&type=hybrid&cache=cache", 19));    
    }
    
    // Index 0 is the "off" provider added above.
    currentProvider = providers.get(0); //none...
    setTiltWarningShown(false);
    m_bRecoloringRoadActive = false;
  }


  MDContext getMDContext()
  {
    return controller.mainComponent.getMapComponent().getCurrentMDContext();
  }

  /** Loads the image tile at the screen's mid point from the current provider
   * as background image below the RDF Viewer's RDF display. */
  void loadImageTiles() throws Exception
  {
    int server_rr = 1;

    MDContext mdContext = getMDContext();
    double[] lonLat = new double[2];
    // screenToMap fills the array as {lon, lat}, so lonLat[1] is the latitude passed first to
    // ImageTile.
    mdContext.screenToMap((int) (mdContext.getScreenWidth() / 2 + 0.5F), (int) (mdContext.getScreenHeight() / 2 + 0.5F), lonLat );
    int zoom = getZoomLevel(mdContext.getScaleYMeterPerPixel());
    String quadKey = getQuadKeyForCurrentScreenMidPoint();
    app_id = userSessionState.getProperty("nlp_app_id");
    app_code = userSessionState.getProperty("nlp_app_code");
      // A quadkey has one digit per zoom level, so a different length means the zoom changed and
      // cached tiles belong to another level.
      if(quadKey.length() != this.m_iCurrQuadkeyLevel) {
        clearImageTiles();
        this.m_iCurrQuadkeyLevel = quadKey.length();
      }
      if (!getIsQuadKeyAlreadyCached(quadKey))
      {        
        // Marked before the zoom check, so a quadkey rejected for exceeding the provider's max
        // zoom still becomes the one in work.
        setIsQuadKeyInWork(quadKey);
        if ( zoom <= currentProvider.getMaxZoomLevel() ) {
          new ImageTile(lonLat[1], lonLat[0], zoom, quadKey, this, currentProvider, server_rr, true);
        }
        else
          Logger.getLogger(getClass()).warn("Warning: Zoom Level ("+zoom+") not allowed for current Provider");
      }
	
  }
  
  public String getQuadKeyForCurrentScreenMidPoint()
  {
    MDContext mdContext = getMDContext();
    int screenX = (int) (mdContext.getScreenWidth() / 2 + 0.5F);
    int screenY = (int) (mdContext.getScreenHeight() / 2 + 0.5F);
    double[] lonLat = new double[2];
    mdContext.screenToMap(screenX, screenY, lonLat);
    double mpp = mdContext.getScaleYMeterPerPixel();
    int zoom = getZoomLevel(mpp);
    
    double lat = lonLat[1];
    double lon = lonLat[0];
    return getQuadKeyWgs( lat, lon, zoom, 0, 0 );
  }
  
  public boolean getIsQuadKeyInWork(String strQuadKey){
    if( m_strCurrQuadkeyLoading.equals(strQuadKey)) {
      return true;
    } else {
      return false;
    }
  }
  public void setIsQuadKeyInWork(String strQuadKey){
    m_strCurrQuadkeyLoading = strQuadKey;
  }
  /**
   * Returns one digit 0 to 3 per zoom level, most significant bit first; plusTileX/plusTileY shift
   * to neighbouring tiles without wrapping. Example: lat 0, lon 0, zoom 1 gives x = y = 0.5, tileX
   * = tileY = 1, and the quadkey "3".
   */
  String getQuadKeyWgs(double lat, double lon, int zoom, int plusTileX, int plusTileY) {
    // Web Mercator position in the unit square
    double x = (lon + 180) / 360; 
    double sinLatitude = Math.sin(lat * Math.PI / 180);
    double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
    int nTilesPerLine = 1 << zoom;
    
    // Math.round(v - 0.5) equals Math.floor(v), so this is the index of the tile that contains the
    // point.
    int tileX = (int) Math.round(( x * nTilesPerLine - 0.5)) + plusTileX;
    int tileY = (int) Math.round(( y * nTilesPerLine - 0.5)) + plusTileY;
    String quadKey = "";
    
    // For zoom 0 the loop does not run and the empty string is returned.
    int mask = 1 << (zoom - 1);
    for(int i = zoom; i>0 ; i--) {
        int cell = 0;

        // A set X bit adds 1 and a set Y bit adds 2, which gives the digit order 0 top-left, 1
        // top-right, 2 bottom-left, 3 bottom-right.
        if((tileX & mask) != 0) {
          cell++;
        }
        if((tileY & mask) != 0) {
          cell+=2;
        }
        quadKey += cell;
        mask = mask >> 1;
      }
    
    return quadKey;
  }
  /**
   * Each bound is half the previous one; the first bound the value falls under decides the level.
   * Example: mpp 1.0 is not below 0.5972 but is below 1.1943, giving 17.
   */
  int getZoomLevel(double mpp) {
    if (mpp < 0.0187) { return 23; }
    if (mpp < 0.0373) { return 22; }
    if (mpp < 0.0746) { return 21; }
    if (mpp < 0.1493) { return 20; }
    if (mpp < 0.2986) { return 19; }
    if (mpp < 0.5972) { return 18; }
    if (mpp < 1.1943) { return 17; }
    if (mpp < 2.3887) { return 16; }
    if (mpp < 4.7773) { return 15; }
    if (mpp < 9.5546) { return 14; }
    if (mpp < 19.1093) { return 13; }
    if (mpp < 38.2185) { return 12; }
    if (mpp < 76.437) { return 11; }
    if (mpp < 152.8741) { return 10; }
    if (mpp < 305.7481) { return 9; }
    if (mpp < 611.4962) { return 8; }
    if (mpp < 1222.9925) { return 7; }
    if (mpp < 2445.9849) { return 6; }
    if (mpp < 4891.9698) { return 5; }
    if (mpp < 9783.9396) { return 4; }
    if (mpp < 19567.8792) { return 3; }
    if (mpp < 39135.7585) { return 2; }
    if (mpp < 78271.517) { return 1; }
    return 0;
  }
  
  /**
   * Halves a 360 by 180 box once per digit, moving right for 1, down for 2 and both for 3, then
   * maps the vertical midpoint back through the inverse Mercator formula. Example: the empty
   * quadkey gives lat 0, lon 0; "3" gives lon 90 and lat about -66.5. The third element is always
   * 0.
   */
  double[] getQuadKeyCenterCoordinatesLatLonZ(String quadKey) 
  {
    double left=-180;
    double top=90;
    double sizeX=360;
    double sizeY=180;
    
    for (int i = 0; i<quadKey.length(); i++) {
      sizeX = sizeX/2.;
      sizeY = sizeY/2.;
      
      switch(quadKey.charAt(i)) {
      case '1':
        left += sizeX;
        break;
      case '2':
        top -= sizeY;
        break;
      case '3':
        left += sizeX;
        top -= sizeY;
        break;
      }
    }
    // Compute the LonLatPoint 
    double lat,lon;
    // the tile does not denote a point, but an area on the map. So we need the midpoint of that area we described above (sizeX/2. ...) 
    lat = 90 - 360 * Math.atan(Math.exp((sizeY/2. - top)/ 90 * Math.PI)) / Math.PI;
    lon = left + sizeX/2.; 
    
    return new double[]{ lat, lon, 0};
  }

  /**
   * Inverse of the digit loop in getQuadKeyWgs: bit 1 of each digit adds the level's mask to x,
   * bit 2 adds it to y. Example: "21" gives x 1, y 2, z 2. A non-digit character makes
   * Integer.parseInt throw NumberFormatException.
   */
  int[] quadKeyToXYZ(String quadkey) {
    int x = 0;
    int y = 0;
    int i;

        int detailLevel = quadkey.length();
        //Converting QuadKey into XY coordinate system
        int  mask;
        String tileIdStrTemp;
        for (i = detailLevel; i > 0; i--)
        {
            mask = 1 << (i - 1);
            tileIdStrTemp = quadkey.substring(detailLevel-i, detailLevel-i+1);
            int cell = Integer.parseInt(tileIdStrTemp);
            if ((cell & 1) != 0) {
                x += mask;
            }
            if ((cell & 2) != 0) {
                y += mask;
            }
        }
        return new int[]{x, y, detailLevel};
    }


  public void saveSessionState()
  {

  }

  public void saveSessionState(String key, String value)
  {
    userSessionState.put(key, value);
  }


  /**
   * Returns the same map instance the other methods lock on; the lock is held only during the
   * return itself.
   */
  public HashMap<String, ImageTile> getImageTiles()
  {
    synchronized (m_hashImageTiles)
    { 
      return m_hashImageTiles;
    }
  }
  public void addImageTile( String strQuadKey, ImageTile ptrImageTile )
  {
    synchronized (m_hashImageTiles)
    { 
      m_hashImageTiles.put(strQuadKey, ptrImageTile);
    }
  }
  public void clearImageTiles(){
    synchronized (m_hashImageTiles)
    { 
      m_hashImageTiles.clear();
    }
  }
  public boolean getIsQuadKeyAlreadyCached(String strQuadKey)
  {
    synchronized (m_hashImageTiles)
    {
      return m_hashImageTiles.containsKey(strQuadKey);
    }
  }


  public void zoomToCurrentImageMpp()
  {
    controller.mainComponent.getMapComponent().setResolutionYMeterPerPixel(imageResolutionMeterPerPixelXY[1], true);
  }

  public void setTiltWarningShown( boolean bShown )
  {
      m_btiltRotationWarningShown = bShown;
  }

  public boolean getTiltWarningShown()
  {
    return m_btiltRotationWarningShown;
  }

  /**
   * Recolors only when tiles are shown (no tilt warning, provider not "off") and roads are not yet
   * recolored, and undoes only when recoloring is active, so repeated calls change nothing.
   */
  public void checkColoringOfRoads()
  {
    if((m_btiltRotationWarningShown == true || currentProvider.isNone) &&
       m_bRecoloringRoadActive == true)
    {
      recolorRoadsUndo();
    }
    else if(m_btiltRotationWarningShown == false && currentProvider.isNone == false && m_bRecoloringRoadActive == false)
    {
      recolorRoads();
    }
  }

  /** Paints all navigable roads magenta; their original colors are backed up on the first call. */
  private void recolorRoads()
  {
    boolean save = roadColorBackup == null;
    if(save){
      roadColorBackup = new HashMap<>();
    }
    LayerTileLoaderMapDisplay[] links_tl_map_displays = null;
    try{
      // If the layer lookup throws, the error is logged, no road is changed, but the recoloring
      // flag is still set below.
      links_tl_map_displays = map.layers.getNavigableLinkLayerTileLoaderMapDisplaysSortedByFc();
    }
    catch(Exception ex){
      controller.logger.info("Error recoloring roads");
    }
    if(links_tl_map_displays != null){
      LayerTileLoaderMapDisplay map_display;
      for(int i = 0; i < links_tl_map_displays.length; i++)
      {
        map_display = links_tl_map_displays[i];
        FeatureType feature_type = null;
        try{
          // The loop index i is used as the layer index for the lookup; layers without a feature
          // type are skipped.
          feature_type = map.featureTypes.findFeatureTypeInLayer(i, map_display, false);
        }
        catch(Exception ex){
          controller.logger.info("Error recoloring roads cause it could not find feature type in layers");
        }
        if(feature_type == null){
          continue;
        }
        if(save)
        {
          roadColorBackup.put(feature_type, feature_type.pointOrLineColor);
        }
        feature_type.pointOrLineColor = Color.MAGENTA;
      }
    }
    m_bRecoloringRoadActive = true;
  }

  private void recolorRoadsUndo()
  {
    // With no backup nothing has been recolored, so the flag is left as it is.
    if(roadColorBackup == null){
      return;
    }
    Iterator<java.util.Map.Entry<FeatureType, Color>> it = roadColorBackup.entrySet().iterator();
    while(it.hasNext()){
      java.util.Map.Entry<FeatureType, Color> e = it.next();
      e.getKey().pointOrLineColor = e.getValue();
    }
    m_bRecoloringRoadActive = false;
  }

  public void checkSetFillAreas()
  {
    // Areas are filled only while no image tiles are shown, because of a tilt warning or the "off"
    // provider.
    controller.rdfDisplayPlugin.setFillAreas(
      m_btiltRotationWarningShown || currentProvider.isNone);
  }

  public boolean getConfiguration(){
    boolean ret = false;
    this.app_id = userSessionState.getProperty("nlp_app_id");
    this.userSessionState.addToSettings("nlp_app_id", "app_id", true);
    this.app_code = userSessionState.getProperty("nlp_app_code");
    this.userSessionState.addToSettings("nlp_app_code", "app_code", true); 
    
    this.hlpPattern = userSessionState.getProperty("tiles.hlpPattern");
    this.arcGisPattern = userSessionState.getProperty("tiles.arcgisPattern");
    this.arcGisPatternBBox = userSessionState.getProperty("tiles.arcgisPatternBBox");


    // True only when both credentials are present and non-empty; the patterns are read regardless
    // and may be null.
    if(this.app_id != null && !this.app_id.isEmpty() && this.app_code != null  && !this.app_code.isEmpty()) {
      ret = true;
        
    }
    return ret;
  }
}
