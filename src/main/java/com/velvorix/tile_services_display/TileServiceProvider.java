package com.velvorix.tile_services_display;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/** GUI and access to one of the tile providers: a button that loads tiles through the provider's request string pattern.
 *  Subclasses can add further settings, as NokiaTileServiceProvider does for the Nokia Location Platform.
 */
public class TileServiceProvider{
  /** The button text in the listing of tile providers. */
  protected String buttonText;
  /** A reference to the UI button, which might need redrawing e.g. when the button label changes. */
  protected JButton button;
  /** A reference to the controller */
  protected Controller controller;
  
  /**
   * The URL pattern with placeholders such as ${quad_level}, ${quad_x} and ${quad_y}.
   */
  String requestString;
  
  /**
   * Marks the "off" entry. Its button is red, and it turns road recoloring off and area filling
   * on.
   */
  boolean isNone = false; 
  
  /** The highest zoom level served by this provider. */
  protected int maxLevel;
  
  
  public TileServiceProvider( boolean isNone, String buttonText, Controller controller, String requestString, int maxZoom ){
    this.isNone = isNone;
    this.buttonText = buttonText;
    this.controller = controller;
    this.requestString = requestString;
    this.maxLevel = maxZoom;
  }

  /** GUI for this service: a single button that loads its tiles. */
  public JPanel createPanel(){
    JPanel p = new JPanel(new BorderLayout());
    button = new JButton(buttonText);
    if(isNone){
    	button.setForeground(Color.RED);
    }
    button.addActionListener(new ActionListener(){
                               public void actionPerformed(ActionEvent e){
                                 controller.loadImageTiles(TileServiceProvider.this);
                               }
                             }
                            );
    p.add(button, BorderLayout.CENTER);

    return p;
  }



/** Sets the text color of the button.
 * @param c  The new color for the button.  */
public void setColor(Color c){
	// Throws NullPointerException if createPanel has not yet created the button.
	button.setForeground(c);
}




public int getButtonWidth(){
	// Reads the minimum width. Setting the largest such width on all buttons through
	// setButtonWidth gives them a common width.
	return button.getMinimumSize().width;
}




public void setButtonWidth(int maxButtonWidth){
	button.setMinimumSize( new Dimension(maxButtonWidth, button.getMinimumSize().height) );
	// The preferred size is tied to the minimum size, so layouts do not stretch the button beyond
	// the common width.
	button.setPreferredSize(button.getMinimumSize());
}


  public int getMaxZoomLevel()
  {
    return maxLevel;
  }
  
}
