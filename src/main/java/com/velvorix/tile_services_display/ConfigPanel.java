/*
 * Builds the plugin's side panel as one vertical column: a configure button, one panel per
 * provider from the model with an "Internal:" heading partway down, and a zoom button. The model
 * must exist before construction, because the constructor reads its provider list. The configure
 * action opens the host's settings dialog and then copies the edited patterns from
 * userSessionState into matching providers. checkGuiElementState enables the zoom button only
 * while the selected provider is not the none entry.
 */
package com.velvorix.tile_services_display;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class ConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private Controller controller;
	private JButton m_ptrZoomToMppButton;

	public ConfigPanel(final Controller controller) {
		this.controller = controller;
		setLayout(new BorderLayout());

		// Zero rows and one column, so the grid grows by one row per added component.
		final JPanel p = new JPanel(new GridLayout(0, 1));

		final JButton configButton = new JButton("configure plugin");
		configButton.setToolTipText("Click this button to configure the tiles plugin");
		configButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showConfigDialog();
			}
		});

		// config button
		p.add(configButton);


		int maxButtonWidth = 1;
		int publicProviders = 3;
		int providerCount = 0;
		boolean seperatorAdd = false;

		// add all buttons and remember the max width of all buttons
		for (TileServiceProvider provider : controller.model.providers) {
			p.add(provider.createPanel());

			// The count is checked after the current provider's panel is added, so with
			// publicProviders at 3 the heading and separator come after the fourth provider (count
			// 3), and seperatorAdd stops them being added twice.
			if (providerCount >= publicProviders && !seperatorAdd) {
				p.add(new JLabel("Internal:"));
				p.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
				seperatorAdd = true;
			}

			int w = provider.getButtonWidth();
			if (maxButtonWidth < w)
				maxButtonWidth = w;

			providerCount++;
		}

		// set the same width for all buttons to be able to see the full button text
		for (TileServiceProvider provider : controller.model.providers) {
			provider.setButtonWidth(maxButtonWidth);
		}
		
		
		m_ptrZoomToMppButton = new JButton("Zoom to current Tile Service Provider image mpp");
		m_ptrZoomToMppButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.model.zoomToCurrentImageMpp();
			}
		});
		
		p.add(m_ptrZoomToMppButton);

		add(p, BorderLayout.NORTH);
		validate();
	}
	
	
	public void checkGuiElementState()
	{
		if ( controller.model.currentProvider.isNone ) {
			m_ptrZoomToMppButton.setEnabled(false);
		} else {
			m_ptrZoomToMppButton.setEnabled(true);
		}
	}	
	

	private void showConfigDialog() {
		ArrayList<String[]> settings = new ArrayList<String[]>();
		// Each row holds a label, a userSessionState key and a flag passed through to the host
		// dialog; the loop below reads back three of these keys.
		settings.add(new String[] { "HLP Pattern", "tiles.hlpPattern", "false" });
		settings.add(new String[] { "ARCGis Tile Pattern", "tiles.arcgisPattern", "false" });
		settings.add(new String[] { "ARCGis BBox Pattern", "tiles.arcgisPatternBBox", "false" });
		settings.add(new String[] { "app_id", "nlp_app_id", "true" });
		settings.add(new String[] { "app_code", "nlp_app_code", "true" });

		controller.mainComponent.showConfigDialog(settings, "Tile Service Plugin Settings");

		// reload tile service providers
		for (TileServiceProvider provider : controller.model.providers) {
			// Providers are matched by button text; a HERE provider is cast to
			// NokiaTileServiceProvider and receives the pattern as both its prototype and its live
			// request string.
			if (provider.buttonText.contains("HERE"))
				((NokiaTileServiceProvider) provider).requestStringPrototype = provider.requestString = controller.model.userSessionState.getProperty("tiles.hlpPattern");

			if (provider.buttonText.contains("ARCGis")) {
				// Text containing both ARCGis and BBox selects the bounding-box pattern, and any
				// other ARCGis provider gets the plain one.
				if (provider.buttonText.contains("BBox"))
					provider.requestString = controller.model.userSessionState.getProperty("tiles.arcgisPatternBBox");
				else
					provider.requestString = controller.model.userSessionState.getProperty("tiles.arcgisPattern");
			}

		}

	}
	
}
