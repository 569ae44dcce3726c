package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.util.Arrays;
import java.util.Comparator;

/** Stand-in for the map of the RDF Viewer host: its navigable road layers and their feature types. */
public class Map {

	public final Layers layers;
	public final FeatureTypes featureTypes = new FeatureTypes();
	private final boolean dbIsRdf;

	/** @param dbIsRdf true for an RDF database, false for an LDM one */
	public Map(boolean dbIsRdf, LayerTileLoaderMapDisplay... navigableLinkLayers) {
		this.dbIsRdf = dbIsRdf;
		this.layers = new Layers(navigableLinkLayers);
	}

	public boolean getDbIsRdf() {
		return dbIsRdf;
	}

	public static class Layers {
		private final LayerTileLoaderMapDisplay[] navigableLinkLayers;

		Layers(LayerTileLoaderMapDisplay[] navigableLinkLayers) {
			this.navigableLinkLayers = navigableLinkLayers.clone();
			Arrays.sort(this.navigableLinkLayers, new Comparator<LayerTileLoaderMapDisplay>() {
				public int compare(LayerTileLoaderMapDisplay a, LayerTileLoaderMapDisplay b) {
					return Integer.compare(a.functionalClass, b.functionalClass);
				}
			});
		}

		public LayerTileLoaderMapDisplay[] getNavigableLinkLayerTileLoaderMapDisplaysSortedByFc() {
			return navigableLinkLayers.clone();
		}
	}

	public static class FeatureTypes {
		/** Each layer of this map holds one feature type. */
		public FeatureType findFeatureTypeInLayer(int layerIndex, LayerTileLoaderMapDisplay layer, boolean option) {
			return layer.featureType;
		}
	}
}
