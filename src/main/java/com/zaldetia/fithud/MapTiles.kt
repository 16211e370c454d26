/*
 * Downloads offline tile regions and draws a gesture-locked, tilted MapLibre route map inside
 * Compose. Both download and TileRoute3D call MapTiles.init before touching OfflineManager or
 * constructing a MapView. TileRoute3D builds one MapView, adds empty GeoJSON sources and their
 * layers when the style loads, and only then publishes the map and style to state. Three coroutine
 * effects share that state: one feeds route, km and position geometry and moves the camera, one
 * rotates the camera and pulses the beacon each frame, and one eases to an explore bearing.
 * userMoveUntil keeps the rotation from overwriting programmatic eases.
 */
package com.zaldetia.fithud

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleOpacity
import org.maplibre.android.style.layers.PropertyFactory.circlePitchAlignment
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeOpacity
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.lineCap
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineJoin
import org.maplibre.android.style.layers.PropertyFactory.lineOpacity
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.layers.PropertyFactory.textAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.textAnchor
import org.maplibre.android.style.layers.PropertyFactory.textColor
import org.maplibre.android.style.layers.PropertyFactory.textField
import org.maplibre.android.style.layers.PropertyFactory.textFont
import org.maplibre.android.style.layers.PropertyFactory.textHaloColor
import org.maplibre.android.style.layers.PropertyFactory.textHaloWidth
import org.maplibre.android.style.layers.PropertyFactory.textOffset
import org.maplibre.android.style.layers.PropertyFactory.textSize
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/** Downloads an offline map area. */
object MapTiles {

    /**
     * Library setup is wrapped in runCatching, so a failure here is swallowed. The application
     * context is passed so that no activity context reaches the process-wide instance.
     */
    fun init(ctx: Context) {
        runCatching { MapLibre.getInstance(ctx.applicationContext) }
    }

    /**
     * Returns true only when capabilities come back for the active network and include internet.
     * The capability is the one the network claims; validation is not checked. When no
     * capabilities come back, the result is false.
     */
    fun online(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Reports through cb, asynchronously, whether at least one offline region is stored. A
     * non-empty list gives true. A null or empty list, a library error, or an exception thrown
     * while making the call gives false.
     */
    fun hasOffline(ctx: Context, cb: (Boolean) -> Unit) {
        runCatching {
            OfflineManager.getInstance(ctx).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(regions: Array<OfflineRegion>?) = cb(!regions.isNullOrEmpty())
                override fun onError(error: String?) = cb(false)
            })
        }.onFailure { cb(false) }
    }

    /** Download a square area around (lat,lon); [radiusM] metres half-extent; report 0..100. */
    fun download(
        ctx: Context, lat: Double, lon: Double, radiusM: Int,
        onProgress: (Int) -> Unit = {}, onDone: (Boolean) -> Unit = {},
    ) {
        init(ctx)
        // 111,320 m per degree of latitude turns the half-extent into degrees. Longitude degrees
        // shrink with cos(lat), so dLon grows away from the equator. Example: radiusM 10000 at lat
        // 60 gives dLat ≈ 0.0898° and dLon ≈ 0.1797°.
        val dLat = radiusM / 111_320.0
        val dLon = radiusM / (111_320.0 * kotlin.math.cos(Math.toRadians(lat)))
        // Two opposite corners are enough for the builder to span the whole square.
        val bounds = LatLngBounds.Builder()
            .include(LatLng(lat + dLat, lon + dLon))
            .include(LatLng(lat - dLat, lon - dLon))
            .build()
        // Tiles of HUD_STYLE are stored for zoom 11 through 15 at the screen's pixel density.
        val def = OfflineTilePyramidRegionDefinition(
            HUD_STYLE, bounds, 11.0, 15.0, ctx.resources.displayMetrics.density,
        )
        // Metadata records the centre to four decimals and the radius. OfflineMaps.request
        // searches stored metadata for the same "lat,lon" text to detect an area it already
        // cached, so this format and that key must stay in step.
        val meta = "SportsRings ${"%.4f".format(lat)},${"%.4f".format(lon)} r=${radiusM}m"
            .toByteArray(Charsets.UTF_8)
        OfflineManager.getInstance(ctx).createOfflineRegion(def, meta,
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(region: OfflineRegion) {
                    // Activating the region starts fetching, and progress is reported through the
                    // observer set next.
                    region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                    region.setObserver(object : OfflineRegion.OfflineRegionObserver {
                        override fun onStatusChanged(status: OfflineRegionStatus) {
                            // The percentage is completed over required resources, truncated to an
                            // integer, and 0 while the required count is still 0. Example: 37 of
                            // 120 gives 30.
                            val pct = if (status.requiredResourceCount > 0)
                                (100.0 * status.completedResourceCount / status.requiredResourceCount).toInt()
                            else 0
                            onProgress(pct)
                            // On completion the region is set inactive before onDone(true).
                            // onProgress has already been called for this final status.
                            if (status.isComplete) {
                                region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                                onDone(true)
                            }
                        }
                        // A failed download is set inactive so it stops retrying and reports once.
                        override fun onError(error: OfflineRegionError?) {
                            region.setDownloadState(OfflineRegion.STATE_INACTIVE); onDone(false)
                        }
                        // Hitting the tile-count limit reports failure through onDone(false).
                        override fun mapboxTileCountLimitExceeded(limit: Long) = onDone(false)
                    })
                }
                // Creating the region failed, so no download starts and only onDone(false) is
                // called.
                override fun onError(error: String?) = onDone(false)
            })
    }
}

// MapLibre map (textureMode) drawing a GPS route as a HUD: camera that
// follows the route, km markers with labels, position beacon with altitude
// label. Gesture-locked: all movement is programmatic.

const val HUD_STYLE = "asset://hud_style.json"

/**
 * Tilted 3D route map. With exploreOrbit the camera centres on the route end
 * and follows exploreBearing; otherwise it slowly auto-rotates, following the
 * route end in dayMode or fitting the whole route.
 */
@Composable
fun TileRoute3D(
    route: List<GpsPoint>,
    progressIdx: Int,
    altM: Int?,
    exploreOrbit: Boolean,
    exploreBearing: Float,
    m: Modifier,
    dayMode: Boolean = false,
) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // This must run before the MapView is constructed below. It is called on every recomposition,
    // but MapLibre.getInstance returns a single shared instance.
    MapTiles.init(ctx)
    // remember keeps one MapView for the life of this composition. Texture mode renders it through
    // a TextureView. Every gesture is disabled here and again on the map object, so only code
    // moves the camera.
    val mapView = remember {
        MapView(
            ctx,
            MapLibreMapOptions.createFromAttributes(ctx)
                .textureMode(true)
                .attributionEnabled(false)
                .logoEnabled(false)
                .compassEnabled(false)
                .rotateGesturesEnabled(false)
                .scrollGesturesEnabled(false)
                .zoomGesturesEnabled(false)
                .tiltGesturesEnabled(false)
                .doubleTapGesturesEnabled(false),
        )
    }
    // map and styleReady stay null until the style and all of its layers are added, which keeps
    // the effects below from acting early.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var styleReady by remember { mutableStateOf<Style?>(null) }
    // fitted has two meanings. In day mode, 1 marks that the first ease is done. In fit mode, it
    // holds route.size at the last fit. A value of 0 means refit on the next run.
    var fitted by remember { mutableStateOf(0) }
    // Wall-clock milliseconds before which the orbit loop skips rotation, so rotation does not
    // overwrite a camera ease that is still running.
    var userMoveUntil by remember { mutableStateOf(0L) }

    // Drives the MapView lifecycle from the host lifecycle. onCreate comes before the start and
    // resume calls, and the observer forwards later transitions.
    DisposableEffect(lifecycleOwner) {
        mapView.onCreate(null)
        val observer = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        mapView.onStart()
        mapView.onResume()
        // Sources start empty. The layer order below sets the drawing order, with later layers on
        // top: glow under core, km ring under its label, and beacon pulse under dot and label.
        mapView.getMapAsync { m ->
            m.uiSettings.setAllGesturesEnabled(false)
            m.setStyle(Style.Builder().fromUri(HUD_STYLE)) { s ->
                s.addSource(GeoJsonSource("route"))
                s.addSource(GeoJsonSource("km"))
                s.addSource(GeoJsonSource("pos"))
                // Crisp green line: outer glow + bright core
                s.addLayer(
                    LineLayer("route-glow", "route").withProperties(
                        lineColor("#00FF66"), lineWidth(9f), lineOpacity(0.18f),
                        lineCap("round"), lineJoin("round"),
                    ),
                )
                s.addLayer(
                    LineLayer("route-core", "route").withProperties(
                        lineColor("#00FF66"), lineWidth(3f), lineOpacity(0.95f),
                        lineCap("round"), lineJoin("round"),
                    ),
                )
                // km markers: ring + label
                s.addLayer(
                    CircleLayer("km-ring", "km").withProperties(
                        circleRadius(7f), circleColor("#000000"),
                        circleOpacity(0f),
                        circleStrokeColor("#00FF66"), circleStrokeWidth(2f),
                        circlePitchAlignment("map"),
                    ),
                )
                s.addLayer(
                    SymbolLayer("km-label", "km").withProperties(
                        textField(Expression.get("label")),
                        textSize(11f), textColor("#00FF66"),
                        textHaloColor("#000000"), textHaloWidth(1.5f),
                        textOffset(arrayOf(0f, -1.4f)),
                        textFont(arrayOf("Noto Sans Bold")),
                        textAllowOverlap(true),
                    ),
                )
                // Beacon: pulse ring + dot + altitude label
                s.addLayer(
                    CircleLayer("pos-pulse", "pos").withProperties(
                        circleRadius(10f), circleColor("#000000"), circleOpacity(0f),
                        circleStrokeColor("#00FF66"), circleStrokeWidth(2f),
                        circleStrokeOpacity(0.5f),
                    ),
                )
                s.addLayer(
                    CircleLayer("pos-dot", "pos").withProperties(
                        circleRadius(5f), circleColor("#00FF66"),
                        circleStrokeColor("#000000"), circleStrokeWidth(2f),
                    ),
                )
                s.addLayer(
                    SymbolLayer("pos-label", "pos").withProperties(
                        textField(Expression.get("alt")),
                        textSize(13f), textColor("#00FF66"),
                        textHaloColor("#000000"), textHaloWidth(1.5f),
                        textOffset(arrayOf(1.2f, -1.2f)), textAnchor("left"),
                        textFont(arrayOf("Noto Sans Bold")),
                        textAllowOverlap(true),
                    ),
                )
                styleReady = s
                map = m
            }
        }
        // The observer is removed first, so no forwarded event reaches the view after it is
        // destroyed. Pause, stop and destroy then reverse the startup order.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapView.onPause(); mapView.onStop(); mapView.onDestroy()
        }
    }

    // Feed geometry whenever route/style/mode/altitude change
    LaunchedEffect(styleReady, route.size, exploreOrbit, altM) {
        // The keys make this rerun when the route length changes, but not when points change at
        // the same length, nor when dayMode or exploreBearing alone change. It returns quietly
        // until the style and map exist and the route has a point.
        val s = styleReady ?: return@LaunchedEffect
        val m = map ?: return@LaunchedEffect
        if (route.isEmpty()) return@LaunchedEffect
        // GeoJSON points take longitude first.
        val pts = route.map { Point.fromLngLat(it.lon, it.lat) }
        // A LineString needs at least two positions, so a one-point route clears the line instead.
        if (pts.size >= 2)
            s.getSourceAs<GeoJsonSource>("route")?.setGeoJson(LineString.fromLngLats(pts))
        else
            s.getSourceAs<GeoJsonSource>("route")?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))

        // position beacon
        s.getSourceAs<GeoJsonSource>("pos")?.let { src ->
            val f = Feature.fromGeometry(pts.last())
            // Unknown or zero altitude gives a blank label. Otherwise the digits are grouped, so
            // 1234 becomes "1,234 m" in an English locale.
            f.addStringProperty("alt", if (altM != null && altM != 0) "%,d m".format(altM) else "")
            src.setGeoJson(f)
        }

        // km markers along the route
        val kmFeatures = ArrayList<Feature>()
        // cum is the distance covered before the current segment, and nextStep is the next
        // whole-kilometre mark. Codec.dist is treated as metres.
        var cum = 0.0
        var nextStep = 1000.0
        for (i in 1 until route.size) {
            var seg = Codec.dist(route[i - 1], route[i])
            val a = route[i - 1]; val b = route[i]
            // The while loop can place several marks on one long segment. seg > 0 skips
            // zero-length segments from repeated points and avoids dividing by zero. Example: cum
            // 900 and seg 250 give t = 0.4, a "1 KM" mark 40% along; nextStep then becomes 2000,
            // the loop ends, and cum becomes 1150.
            while (seg > 0 && cum + seg >= nextStep) {
                val t = (nextStep - cum) / seg
                // Interpolates linearly in degrees between the two fixes.
                val lon = a.lon + (b.lon - a.lon) * t
                val lat = a.lat + (b.lat - a.lat) * t
                val f = Feature.fromGeometry(Point.fromLngLat(lon, lat))
                f.addStringProperty("label", "${(nextStep / 1000).toInt()} KM")
                kmFeatures.add(f)
                nextStep += 1000.0
            }
            cum += seg
        }
        s.getSourceAs<GeoJsonSource>("km")?.setGeoJson(FeatureCollection.fromFeatures(kmFeatures))

        // Branch order matters. Day mode applies only outside explore, explore always overrides
        // the fit, and fitting is the fallback.
        when {
            dayMode && !exploreOrbit -> {
                val end = route.last()
                // The first run eases to the route end at zoom 15.8 and tilt 60, keeping the
                // bearing, and blocks rotation for 1 s to cover the 900 ms ease. Later runs snap
                // the target to the end with no animation, keeping zoom, tilt and bearing.
                if (fitted == 0) {
                    userMoveUntil = System.currentTimeMillis() + 1000
                    m.easeCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder().target(LatLng(end.lat, end.lon))
                                .zoom(15.8).tilt(60.0).bearing(m.cameraPosition.bearing).build(),
                        ), 900,
                    )
                    fitted = 1
                } else {
                    m.moveCamera(CameraUpdateFactory.newLatLng(LatLng(end.lat, end.lon)))
                }
            }
            exploreOrbit -> {
                // explore mode: center on the beacon at the given bearing
                val end = route.last()
                // Rotation is blocked for 1 s during the 900 ms ease. Resetting fitted to 0 makes
                // the next non-explore run refit or re-ease.
                userMoveUntil = System.currentTimeMillis() + 1000
                m.easeCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder().target(LatLng(end.lat, end.lon))
                            .zoom(16.6).tilt(60.0).bearing(exploreBearing.toDouble()).build(),
                    ), 900,
                )
                fitted = 0
            }
            // Refits only after the route has grown by 15% since the last fit. Example: with
            // fitted 200, the refit comes at 230 points or more. With fitted 0, the test passes
            // for any size.
            route.size >= fitted * 1.15 || fitted == 0 -> {
                val bb = LatLngBounds.Builder()
                route.forEach { bb.include(LatLng(it.lat, it.lon)) }
                // If the bounds cannot be built, the effect ends without moving the camera or
                // updating fitted.
                val bounds = runCatching { bb.build() }.getOrNull() ?: return@LaunchedEffect
                // Padding is 14% of the view width, at least 24 px. A width of 1080 px gives 151,
                // and a width of 0 before layout gives 24.
                val pad = (mapView.width * 0.14f).toInt().coerceAtLeast(24)
                // The camera is computed for the current bearing and tilt 62, so the fit matches
                // the tilt applied below.
                val target = m.getCameraForLatLngBounds(
                    bounds, intArrayOf(pad, pad, pad, pad), m.cameraPosition.bearing, 62.0,
                )
                if (target != null) {
                    // Zoom is capped at 17 so a short route is not shown too close. Rotation waits
                    // 1300 ms, a little longer than the 1200 ms ease.
                    val z = min(target.zoom, 17.0)
                    userMoveUntil = System.currentTimeMillis() + 1300
                    m.easeCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder(target).zoom(z).tilt(62.0).build(),
                        ), 1200,
                    )
                }
                // This is recorded even when no camera was found, so the next refit waits for
                // another 15% of growth.
                fitted = route.size
            }
        }
    }

    // Auto-orbit + beacon pulse, smooth per-frame
    LaunchedEffect(map, exploreOrbit) {
        // Restarts whenever map or exploreOrbit changes, taking a fresh start time and start
        // bearing. It then ticks about every 33 ms while active.
        val m = map ?: return@LaunchedEffect
        val start = System.nanoTime(); val startBearing = m.cameraPosition.bearing
        while (isActive) {
            val elapsed = (System.nanoTime() - start) / 1e9
            // Rotation runs at 6° per second, so after 15 s the bearing is the start plus 90°. The
            // clock keeps running while rotation is paused, so after a pause it resumes at the
            // angle the clock has reached.
            if (!exploreOrbit && System.currentTimeMillis() > userMoveUntil) {
                // one full turn per minute, measured from the start bearing
                m.moveCamera(CameraUpdateFactory.bearingTo((elapsed * 360.0 / 60.0 + startBearing) % 360.0))
            }
            // pulse beacon
            val p = (elapsed % 1.4 / 1.4).toFloat()
            styleReady?.getLayer("pos-pulse")?.setProperties(
                circleRadius(6f + 18f * p), circleStrokeOpacity(0.6f * (1f - p)),
            )
            delay(33)
        }
    }

    // Explore mode: ease to the caller's bearing
    LaunchedEffect(exploreBearing, exploreOrbit) {
        // Runs on each bearing change while exploring. It blocks rotation for 400 ms around the
        // 350 ms ease and does nothing while map is still null.
        if (exploreOrbit) {
            userMoveUntil = System.currentTimeMillis() + 400
            map?.easeCamera(CameraUpdateFactory.bearingTo(exploreBearing.toDouble()), 350)
        }
    }

    // The factory returns the remembered MapView, so recomposition reuses the same view.
    AndroidView({ mapView }, modifier = m)
}
