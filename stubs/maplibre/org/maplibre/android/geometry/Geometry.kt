// Stand-in for MapLibre's native Android map renderer: geographic coordinates and bounds.
package org.maplibre.android.geometry

class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val latNorth: Double, val lonEast: Double, val latSouth: Double, val lonWest: Double) {
    val center: LatLng get() = LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2)

    /** Gathers points; [build] throws when fewer than two have been included. */
    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(point: LatLng): Builder = apply { points += point }

        fun build(): LatLngBounds {
            if (points.size < 2) throw IllegalStateException("Cannot create a LatLngBounds from ${points.size} points")
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude },
            )
        }
    }
}
