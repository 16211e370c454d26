// Stand-in for MapLibre's native Android map renderer: map sources and the GeoJSON they hold,
// kept as plain values.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Geometry

open class Source(val id: String)

/** Keeps the GeoJSON last set, as text. */
class GeoJsonSource(id: String) : Source(id) {
    var geoJson: String? = null
        private set

    fun setGeoJson(feature: Feature) { geoJson = feature.toJson() }
    fun setGeoJson(features: FeatureCollection) { geoJson = features.toJson() }
    fun setGeoJson(geometry: Geometry) { geoJson = geometry.toJson() }
}
