/*
 * Robolectric tests that drive the app's offline map handling and check the results in the
 * in-memory MapLibre stub. Packets reach the app through Host as watch writes. Direct calls to
 * OfflineMaps.request also feed it, and the map screen's GeoJSON sources are read back afterwards.
 * The offline store is one process-wide object, so clear() empties it before each test. Its
 * callbacks are posted to the main looper, so every read must be followed by idle() or a Host wait
 * before the result is there.
 */
package com.zaldetia.fithud

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.zaldetia.fithud.Packets.gps
import com.zaldetia.fithud.Packets.metrics
import com.zaldetia.fithud.Packets.region
import com.zaldetia.fithud.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineMapsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs every task queued on the main looper. The stub's list, create, delete and progress
     * callbacks only arrive through here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun regions(): List<OfflineRegion> {
        var out = emptyList<OfflineRegion>()
        OfflineManager.getInstance(ctx).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            // onList runs during idle() below, not inside listOfflineRegions. Without the idle,
            // out would still be the empty list.
            override fun onList(regions: Array<OfflineRegion>?) { out = regions!!.toList() }
            override fun onError(error: String?) {}
        })
        idle()
        return out
    }

    // The store lives as long as the process: each test starts from an empty one.
    @Before fun clear() = regions().forEach {
        // The stub drops the region from the store at once; onDelete is only posted. The next
        // test's regions() call then sees an empty store even before that callback runs.
        it.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {}
            override fun onError(error: String?) {}
        })
    }

    @Test fun regionPacketDownloadsTheAreaThroughTheApp() {
        val host = Host(compose).start(mapOf("page" to "-1"))
        host.watch(region(41.3851, 2.1734, 5000))
        // One second of app clock lets the posted download steps run to completion before the
        // ready message is checked.
        host.wait(1.0)
        compose.onNodeWithText(ctx.getString(R.string.map_ready, 1, OfflineMaps.MAX)).assertExists()
        // The packet carries lat and lon as Float. 41.3851 comes back as about 41.385101, so the
        // four-decimal text still reads 41.3851.
        assertEquals(listOf("SportsRings 41.3851,2.1734 r=5000m"), regions().map { String(it.metadata) })
    }

    @Test fun requestReportsProgressSkipsSavedAreasAndKeepsAtMostMax() {
        // Collects every message the callback sends for one request, including posted progress,
        // because idle() runs before the list is returned.
        fun request(lat: Double, lon: Double) = ArrayList<String>().also { out ->
            OfflineMaps.request(ctx, lat, lon, 3000) { out += it }
            idle()
        }
        val first = request(10.0, 20.0)
        assertEquals(ctx.getString(R.string.map_progress, 1, 5, 0), first.first())
        // Finds which whole percentages appear among the messages. The download must show more
        // than two distinct steps and finish at 100.
        val pcts = (0..100).filter { ctx.getString(R.string.map_progress, 1, 5, it) in first }
        assertTrue(pcts.size > 2 && pcts.last() == 100)
        assertEquals(ctx.getString(R.string.map_ready, 1, 5), first.last())
        // A second request for the same point must produce only the saved message, with no
        // download messages.
        assertEquals(listOf(ctx.getString(R.string.map_saved)), request(10.0, 20.0))
        // These are five new points at latitudes 11 to 15. Together with the area at 10.0 that
        // makes six, and the next assertion expects only the last five to remain.
        for (i in 1..5) request(10.0 + i, 20.0)
        // The second word of each metadata string is "lat,lon" at four decimals, for example
        // "11.0000,20.0000". Order follows the store's list.
        assertEquals((1..5).map { "%.4f,20.0000".format(10.0 + it) }, regions().map { String(it.metadata).split(' ')[1] })
        // A request at 0,0 must send no message at all.
        assertEquals(emptyList<String>(), request(0.0, 0.0))
    }

    @Test fun tileRouteFeedsRouteKmMarkersAndPositionToItsSources() {
        val host = Host(compose).start()
        host.watch(metrics(act = 1, state = 1, t = 5))
        host.watch(region(40.0, -3.0, 5000))
        // Consecutive fixes are 0.0009° of latitude apart, about 100 m each. Twenty-four gaps make
        // about 2.4 km, which is why exactly two markers ("1 KM", "2 KM") are expected.
        for (i in 0..24) host.watch(gps(40.0 + i * 0.0009, -3.0, alt = 1234))
        // 61 is Android's KeyEvent.KEYCODE_TAB.
        host.key(61)
        host.wait(1.0)
        // Depth-first search of the view tree that returns the first MapView found, or null.
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var map: MapLibreMap? = null
        find(host.activity.window.decorView)!!.getMapAsync { map = it }
        // The stub's getMapAsync posts the map to the main looper, so map is only set after this
        // idle.
        idle()
        val style = map!!.style!!
        fun json(id: String) = style.getSourceAs<GeoJsonSource>(id)!!.geoJson!!
        assertEquals(25, LineString.fromJson(json("route")).coordinates().size)
        assertEquals(listOf("1 KM", "2 KM"), FeatureCollection.fromJson(json("km")).features()!!.map { it.getStringProperty("label") })
        assertEquals("1,234 m", Feature.fromJson(json("pos")).getStringProperty("alt"))
    }
}
