package com.velvorix.rdf_psf_lite.renderer;

/** Stand-in for the map renderer's drawing step: the map component calls render() on each element when it paints. */
public interface MDWorkflowElement {

	void render(MDContext context) throws Exception;
}
