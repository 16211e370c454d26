// Stand-in for MapLibre's native Android map renderer: the offline region store, kept in memory
// for the process. A download counts the tiles that the region covers and reports them done;
// no tile is fetched. Callbacks come on the main looper.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

private fun post(r: () -> Unit) = Handler(Looper.getMainLooper()).post(r)

class OfflineTilePyramidRegionDefinition(
    val styleURL: String, val bounds: LatLngBounds, val minZoom: Double, val maxZoom: Double, val pixelRatio: Float,
) {
    /** The number of tiles that [bounds] covers at each whole zoom from [minZoom] to [maxZoom]. */
    fun tileCount(): Long {
        var total = 0L
        for (z in minZoom.toInt()..maxZoom.toInt()) {
            val n = 1 shl z
            fun x(lon: Double) = floor((lon + 180.0) / 360.0 * n).toLong().coerceIn(0, n - 1L)
            fun y(lat: Double) = floor((1 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2 * n).toLong().coerceIn(0, n - 1L)
            total += (x(bounds.lonEast) - x(bounds.lonWest) + 1) * (y(bounds.latSouth) - y(bounds.latNorth) + 1)
        }
        return total
    }
}

class OfflineRegionStatus(val downloadState: Int, val completedResourceCount: Long, val requiredResourceCount: Long) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError(val reason: String, val message: String)

class OfflineRegion internal constructor(
    val id: Long, val definition: OfflineTilePyramidRegionDefinition, val metadata: ByteArray,
    private val store: OfflineManager,
) {
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError?)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String?)
    }

    private var observer: OfflineRegionObserver? = null
    private var state = STATE_INACTIVE
    private var completed = 0L
    private val required by lazy { definition.tileCount() }

    fun setObserver(o: OfflineRegionObserver?) { observer = o }

    /** STATE_ACTIVE counts the region's tiles done, a tenth at a time, until it is complete. */
    fun setDownloadState(s: Int) {
        state = s
        if (s == STATE_ACTIVE) post { step() }
    }

    private fun step() {
        if (state != STATE_ACTIVE) return
        observer?.onStatusChanged(OfflineRegionStatus(state, completed, required))
        if (completed >= required) return
        // MapLibre's progress follows the tiles that actually arrive. This stub instead moves in
        // fixed steps of ceil(required / 10). With 25 tiles it reports 0, 3, 6, … 24 and then 25,
        // which is ten statuses, the last one complete.
        completed = (completed + (required + 9) / 10).coerceAtMost(required)
        post { step() }
    }

    fun delete(cb: OfflineRegionDeleteCallback) {
        store.regions.remove(this)
        post { cb.onDelete() }
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}

class OfflineManager private constructor() {
    interface ListOfflineRegionsCallback {
        fun onList(regions: Array<OfflineRegion>?)
        fun onError(error: String?)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(region: OfflineRegion)
        fun onError(error: String?)
    }

    internal val regions = ArrayList<OfflineRegion>()
    private var nextId = 1L

    fun listOfflineRegions(cb: ListOfflineRegionsCallback) {
        val now = regions.toTypedArray()
        post { cb.onList(now) }
    }

    fun createOfflineRegion(definition: OfflineTilePyramidRegionDefinition, metadata: ByteArray, cb: CreateOfflineRegionCallback) {
        val region = OfflineRegion(nextId++, definition, metadata, this)
        regions += region
        post { cb.onCreate(region) }
    }

    companion object {
        private val instance = OfflineManager()

        /**
         * The context is ignored, and the single instance is kept in memory only. MapLibre's
         * offline store is a database on disk that outlives the process.
         */
        fun getInstance(context: Context) = instance
    }
}
