package com.zaldetia.fithud

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/** Downloads an offline map area. */
object MapTiles {

    fun init(ctx: Context) {
        // Failures from MapLibre.getInstance are swallowed, so later OfflineManager calls still
        // run even if setup failed.
        runCatching { MapLibre.getInstance(ctx.applicationContext) }
    }

    fun online(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun hasOffline(ctx: Context, cb: (Boolean) -> Unit) {
        runCatching {
            OfflineManager.getInstance(ctx).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                // A null or empty region list reports false, and so does any error or thrown
                // exception.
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
        // There are about 111,320 m per degree of latitude, so 10,000 m gives dLat ≈ 0.0898°.
        val dLat = radiusM / 111_320.0
        // Longitude degrees shrink with cos(lat). At 60° cos is 0.5, so the same 10 km needs dLon
        // ≈ 0.1797°.
        val dLon = radiusM / (111_320.0 * kotlin.math.cos(Math.toRadians(lat)))
        val bounds = LatLngBounds.Builder()
            .include(LatLng(lat + dLat, lon + dLon))
            .include(LatLng(lat - dLat, lon - dLon))
            .build()
        // Tiles are fetched for zooms 11 to 15, with the pixel ratio taken from the screen
        // density.
        val def = OfflineTilePyramidRegionDefinition(
            "asset://hud_style.json", bounds, 11.0, 15.0, ctx.resources.displayMetrics.density,
        )
        // The "lat,lon" text at 4 decimals is what OfflineMaps.request searches for to spot an
        // existing region, so both formats must stay identical.
        val meta = "SportsRings ${"%.4f".format(lat)},${"%.4f".format(lon)} r=${radiusM}m"
            .toByteArray(Charsets.UTF_8)
        OfflineManager.getInstance(ctx).createOfflineRegion(def, meta,
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(region: OfflineRegion) {
                    region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                    region.setObserver(object : OfflineRegion.OfflineRegionObserver {
                        override fun onStatusChanged(status: OfflineRegionStatus) {
                            // A required count of 0 would divide by zero, so progress shows 0
                            // then. For example, 250 of 1000 gives 25.
                            val pct = if (status.requiredResourceCount > 0)
                                (100.0 * status.completedResourceCount / status.requiredResourceCount).toInt()
                            else 0
                            onProgress(pct)
                            if (status.isComplete) {
                                // Completed regions are set inactive so they stop fetching.
                                region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                                onDone(true)
                            }
                        }
                        override fun onError(error: OfflineRegionError?) = onDone(false)
                        // Going over the tile count limit is reported as a failed download.
                        override fun mapboxTileCountLimitExceeded(limit: Long) = onDone(false)
                    })
                }
                override fun onError(error: String?) = onDone(false)
            })
    }
}
