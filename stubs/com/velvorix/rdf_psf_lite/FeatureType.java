package com.velvorix.rdf_psf_lite;

import java.awt.Color;

/** Stand-in for the map's feature type: the colour that its roads are drawn in. */
public class FeatureType {

	public Color pointOrLineColor;

	public FeatureType(Color pointOrLineColor) {
		this.pointOrLineColor = pointOrLineColor;
	}
}
