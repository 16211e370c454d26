// Stand-in for MapLibre's native Android map renderer: camera positions and their updates.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class CameraPosition(val target: LatLng?, val zoom: Double, val tilt: Double, val bearing: Double) {
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0

        constructor(from: CameraPosition) : this() {
            target = from.target; zoom = from.zoom; tilt = from.tilt; bearing = from.bearing
        }

        fun target(t: LatLng?) = apply { target = t }
        fun zoom(z: Double) = apply { zoom = z }
        fun tilt(t: Double) = apply { tilt = t }
        /**
         * This stub stores the bearing exactly as given, whereas MapLibre's builder wraps it into
         * the range 0 to 360 degrees.
         */
        fun bearing(b: Double) = apply { bearing = b }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}

/** Turns the map's current camera into the next one. */
fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    fun newLatLng(target: LatLng) = CameraUpdate { CameraPosition.Builder(it.cameraPosition).target(target).build() }

    fun bearingTo(bearing: Double) = CameraUpdate { CameraPosition.Builder(it.cameraPosition).bearing(bearing).build() }
}
