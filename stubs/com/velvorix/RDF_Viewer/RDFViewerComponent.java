package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.Map;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/** Stand-in for the RDF Viewer host's main component: the map component, with the plug-in windows
 *  in a side panel, the right-click menu of the map, message boxes, the settings dialog and HTTP requests. */
public class RDFViewerComponent extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The loaded plug-ins by name, as the host holds them. */
	public final LinkedHashMap<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
	private final RDFViewerProperties userSessionState;
	private final Map map;
	private final MapComponent mapComponent = new MapComponent();
	private final JTabbedPane pluginWindows = new JTabbedPane();
	private final JPopupMenu rightClickPopupMenu = new JPopupMenu();

	public RDFViewerComponent(Map map, RDFViewerProperties userSessionState) {
		super(new BorderLayout());
		this.map = map;
		this.userSessionState = userSessionState;
		add(mapComponent, BorderLayout.CENTER);
		add(pluginWindows, BorderLayout.EAST);
		mapComponent.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e))
					rightClickPopupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	public Map getMap() {
		return map;
	}

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	public Plugin getPluginByName(String name) {
		return plugins.get(name);
	}

	public JPopupMenu getRightClickPopupMenu() {
		return rightClickPopupMenu;
	}

	/** Shows the window in the side panel under its component's name. */
	public void pluginWindowRegister(Component window, String group) {
		pluginWindows.addTab(window.getName(), null, window, group);
	}

	public void pluginWindowShow(String name) {
		pluginWindows.setSelectedIndex(pluginWindows.indexOfTab(name));
	}

	public void showInfoMessageBox(String text) {
		JOptionPane.showMessageDialog(this, text, "Info", JOptionPane.INFORMATION_MESSAGE);
	}

	public void showErrorMessageBox(String text, Throwable e) {
		Logger.getLogger(getClass()).error(text, e);
		JOptionPane.showMessageDialog(this, text + "\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/** A modal dialog with one field per {label, key, hidden} row, filled from the session properties
	 *  and saved back into them on OK; "true" masks the field. */
	public void showConfigDialog(ArrayList<String[]> settings, String title) {
		JPanel panel = new JPanel(new GridLayout(0, 2));
		ArrayList<JTextField> fields = new ArrayList<JTextField>();
		for (String[] setting : settings) {
			JTextField field = "true".equals(setting[2]) ? new JPasswordField(40) : new JTextField(40);
			field.setText(userSessionState.getProperty(setting[1], ""));
			panel.add(new JLabel(setting[0]));
			panel.add(field);
			fields.add(field);
		}
		if (JOptionPane.showConfirmDialog(this, panel, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			for (int i = 0; i < settings.size(); i++)
				userSessionState.setProperty(settings.get(i)[1], fields.get(i).getText());
		}
	}

	/** A GET through java.net.URL, so the JVM's proxy settings apply. */
	public InputStream httpRequest(String url, String postData, String contentType, String[] headerNames, String[] headerValues) throws Exception {
		return new URL(url).openStream();
	}

	/** The signed-in user's entitlement to the internal tile services: the stand-in has no signed-in user. */
	public boolean isInternalUser() {
		return false;
	}
}
