// Stand-in for MapLibre's native Android map renderer: the map view, its map and its style.
// The view draws nothing; the map keeps its camera and the style what was added to it.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

/** The map's options; nothing here renders, so each is taken and has no effect. */
class MapLibreMapOptions private constructor() {
    fun textureMode(on: Boolean) = this
    fun attributionEnabled(on: Boolean) = this
    fun logoEnabled(on: Boolean) = this
    fun compassEnabled(on: Boolean) = this
    fun rotateGesturesEnabled(on: Boolean) = this
    fun scrollGesturesEnabled(on: Boolean) = this
    fun zoomGesturesEnabled(on: Boolean) = this
    fun tiltGesturesEnabled(on: Boolean) = this
    fun doubleTapGesturesEnabled(on: Boolean) = this

    companion object {
        fun createFromAttributes(context: Context) = MapLibreMapOptions()
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** A plain view with the map's lifecycle calls; it hands its map over on the main looper. */
class MapView(context: Context, val options: MapLibreMapOptions) : View(context) {
    private val map = MapLibreMap(this)

    // Nothing renders, so the lifecycle has nothing to start or stop.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class UiSettings {
    var allGesturesEnabled = true
        private set

    fun setAllGesturesEnabled(on: Boolean) { allGesturesEnabled = on }
}

class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(null, 0.0, 0.0, 0.0)
        private set
    /** The style last loaded by [setStyle]. */
    var style: Style? = null
        private set

    /** Loads the style that [builder] names; a style that cannot be read is logged and not loaded. */
    fun setStyle(builder: Style.Builder, onLoaded: Style.OnStyleLoaded) {
        val uri = builder.uri ?: return
        val loaded = runCatching {
            val json = if (uri.startsWith("asset://"))
                view.context.assets.open(uri.removePrefix("asset://")).bufferedReader().use { it.readText() }
            else throw IllegalArgumentException("only asset:// styles can be read here: $uri")
            JSONObject(json).getJSONArray("layers")
            Style(uri)
        }.onFailure { Log.e("MapLibre", "style $uri: $it") }.getOrNull() ?: return
        style = loaded
        onLoaded.onStyleLoaded(loaded)
    }

    fun moveCamera(update: CameraUpdate) { cameraPosition = update.getCameraPosition(this) }

    /** Applies the update at once: nothing is animated here. */
    fun easeCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    /** The camera that frames [bounds] inside the view less [padding] (left, top, right, bottom). */
    fun getCameraForLatLngBounds(bounds: LatLngBounds, padding: IntArray, bearing: Double, tilt: Double): CameraPosition? {
        val w = (view.width - padding[0] - padding[2]).coerceAtLeast(1)
        val h = (view.height - padding[1] - padding[3]).coerceAtLeast(1)
        fun mercY(lat: Double) = ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / (2 * PI)
        // One 512 px world at zoom 0: the span in world fractions gives the zoom that fits it.
        val dx = ((bounds.lonEast - bounds.lonWest) / 360.0).coerceAtLeast(1e-9)
        val dy = (mercY(bounds.latNorth) - mercY(bounds.latSouth)).coerceAtLeast(1e-9)
        val zoom = min(log2(w / (512.0 * dx)), log2(h / (512.0 * dy)))
        return CameraPosition(bounds.center, zoom, tilt, bearing)
    }
}

/** A loaded style: the sources and layers added to it, by id. */
class Style internal constructor(val uri: String) {
    private val sources = LinkedHashMap<String, Source>()
    private val layers = LinkedHashMap<String, Layer>()

    fun addSource(source: Source) { sources[source.id] = source }
    fun addLayer(layer: Layer) { layers[layer.id] = layer }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?
    fun getLayer(id: String): Layer? = layers[id]

    class Builder {
        var uri: String? = null
            private set

        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
