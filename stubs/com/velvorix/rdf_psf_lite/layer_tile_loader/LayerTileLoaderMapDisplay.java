package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;

/** Stand-in for the display of one road layer of the map: its functional class, its feature type
 *  and its road as a polyline of lon/lat pairs. */
public class LayerTileLoaderMapDisplay {

	public final int functionalClass;
	public final FeatureType featureType;
	public final double[] lonLatPolyline;

	public LayerTileLoaderMapDisplay(int functionalClass, FeatureType featureType, double... lonLatPolyline) {
		this.functionalClass = functionalClass;
		this.featureType = featureType;
		this.lonLatPolyline = lonLatPolyline;
	}
}
