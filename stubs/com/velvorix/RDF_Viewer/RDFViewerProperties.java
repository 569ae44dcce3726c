package com.velvorix.RDF_Viewer;

import java.util.ArrayList;
import java.util.Properties;

/** Stand-in for the RDF Viewer host's session properties, shared by all plug-ins. */
public class RDFViewerProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/** The settings the plug-ins offer in the viewer's settings: {label, key, hidden} rows, as showConfigDialog takes them. */
	public final ArrayList<String[]> settings = new ArrayList<String[]>();

	public void addToSettings(String key, String label, boolean hidden) {
		settings.add(new String[] { label, key, Boolean.toString(hidden) });
	}
}
