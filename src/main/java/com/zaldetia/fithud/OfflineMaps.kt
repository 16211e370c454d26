package com.zaldetia.fithud

import android.content.Context
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion

/** Rolling store of up to [MAX] downloaded regions. */
object OfflineMaps {
    const val MAX = 5
    const val DEFAULT_RADIUS_M = 10000   // 10 km half-extent for cached areas

    /**
     * Make sure the area around (lat,lon) is available for offline use.
     * Does nothing if there's no usable location; only reports if a region already covers it.
     */
    fun request(ctx: Context, lat: Double, lon: Double, radiusM: Int, status: (String) -> Unit) {
        // The point (0,0) is treated as having no location fix.
        if (lat == 0.0 && lon == 0.0) return
        // A zero or negative radius falls back to the 10 km default.
        val radius = if (radiusM > 0) radiusM else DEFAULT_RADIUS_M
        MapTiles.init(ctx)
        OfflineManager.getInstance(ctx).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(regions: Array<OfflineRegion>?) {
                val all = regions?.toList() ?: emptyList()
                // Regions match only on exact coordinates at 4 decimals, not on whether an area is
                // covered. This must match the metadata format in MapTiles.download.
                val key = "%.4f,%.4f".format(lat, lon)
                // Already cached this area? Nothing to do.
                val cached = all.any { String(it.metadata, Charsets.UTF_8).contains(key) }
                if (cached) { status(ctx.getString(R.string.map_saved)); return }

                // Enforce the rolling limit: drop the oldest beyond MAX-1, since we're adding one.
                val excess = all.size - (MAX - 1)
                if (excess > 0) {
                    // Lower ids are treated as older. Deletes run without waiting and their errors
                    // are ignored, so the download starts at once.
                    all.sortedBy { it.id }.take(excess).forEach { r ->
                        r.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                            override fun onDelete() {}
                            override fun onError(error: String?) {}
                        })
                    }
                }
                // This slot number is shown to the user, capped at MAX. With 2 regions the message
                // shows 3 of 5.
                val idx = (all.size + 1).coerceAtMost(MAX)
                status(ctx.getString(R.string.map_progress, idx, MAX, 0))
                MapTiles.download(ctx, lat, lon, radius,
                    onProgress = { p -> status(ctx.getString(R.string.map_progress, idx, MAX, p)) },
                    onDone = { ok ->
                        status(if (ok) ctx.getString(R.string.map_ready, idx, MAX)
                                else ctx.getString(R.string.map_error))
                    })
            }
            override fun onError(error: String?) { status(ctx.getString(R.string.map_error)) }
        })
    }
}
