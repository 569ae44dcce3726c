package com.velvorix.RDF_Viewer;

import java.util.Properties;

import org.w3c.dom.Element;

/** Stand-in for the RDF Viewer host's plug-in interface: the host creates each plug-in,
 *  calls init1() on all of them, then init2() on all of them. */
public interface Plugin {

	void init1(String name, Element config, Properties userSessionState) throws Exception;

	void init2(RDFViewerComponent mainComponent) throws Exception;

	void saveSessionState(String key, String value);

	void shutdown();
}
