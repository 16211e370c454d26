/*
 * Compose UI tests on Robolectric driven through Host, which starts the app, injects watch
 * packets, presses keys, advances time and captures bitmaps. Text lookups match substrings unless
 * exact is set, so shows asserts that each text is present and hides that it is absent.
 */
package com.zaldetia.fithud

import android.graphics.Bitmap
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.zaldetia.fithud.Packets.day
import com.zaldetia.fithud.Packets.gps
import com.zaldetia.fithud.Packets.hello
import com.zaldetia.fithud.Packets.metrics
import com.zaldetia.fithud.Packets.well
import com.zaldetia.fithud.host.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class HudScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = Host(compose)

    private fun text(id: Int, vararg args: Any) = host.activity.getString(id, *args)
    private fun count(t: String, exact: Boolean) = compose.onAllNodesWithText(t, substring = !exact).fetchSemanticsNodes().size
    private fun shows(vararg t: String, exact: Boolean = false) = t.forEach { assertEquals(it, true, count(it, exact) > 0) }
    private fun hides(t: String) = assertEquals(t, 0, count(t, false))

    @Test fun notLinkedShowsThePairingViewWithTheCode() {
        host.start().wait(5.0)
        // The pairing status holds the waiting text followed by a code starting with FIT-.
        shows(text(R.string.pair_title), "${text(R.string.st_waiting_watch)} · FIT-")
    }

    @Test fun workoutPacketsShowOnPageZero() {
        host.start()
        host.watch(metrics(act = 1, state = 1, t = 605, hr = 151, kcal = 88, dist10 = 150, steps = 1600, pace = 322, cad = 172))
        // t 605 shows 10:05, dist10 150 shows 1.50 km, pace 322 shows 5'22", and 500 m remain to
        // the next km.
        shows(text(R.string.act_1), "10:05", "151", "1.50", "5'22\"", "172", "1600", "88", text(R.string.val_in_m, 500),
            text(R.string.val_partial_wait))
        // State 2 keeps the workout page with the paused label, and 700 s shows 11:40.
        host.watch(metrics(act = 3, state = 2, t = 700, hr = 151, dist10 = 220))
        shows(text(R.string.act_3), text(R.string.paused), "11:40")
        // Activity 3 shows speed, so 1000 cm/s appears as 36.0 km/h.
        host.watch(gps(40.0, -3.0, speed = 1000))
        shows("36.0")
    }

    @Test fun outsideAWorkoutPageZeroShowsTheDayWithLevelWords() {
        host.start()
        host.watch(day(8432, 612, 9, 48, 141, 452, 63, 97))
        host.watch(well(78, 84, 71, 46, 52, 50, 55, 80, 20))
        // 612 shows as 6.12 km and 452 sleep minutes as 7h 32m.
        shows(text(R.string.title_today), "8432", "6.12", "7h 32m", "141", "78", "46")
        // Exact matching keeps one level word from matching inside another. Stress 80 gives high
        // and drowsiness 20 gives low.
        shows(text(R.string.lvl_high_m), text(R.string.lvl_low_f), exact = true)
        host.watch(well(78, 84, 71, 46, 52, 50, 55, 50, 50))
        shows(text(R.string.lvl_mid_m), text(R.string.lvl_mid_f), exact = true)
    }

    /**
     * The first key opens the map with the route title and the next turns explore on at bearing
     * 0°. Another key reaches 45° after a second. The next leaves explore, and the first key again
     * returns to the workout page.
     */
    @Test fun pageKeyOpensTheMapAndCentreAndBackToggleExplore() {
        host.start()
        host.watch(metrics(act = 1, state = 1, t = 5))
        host.watch(gps(40.0, -3.0))
        host.watch(gps(40.001, -3.0))
        host.key(61)
        shows(text(R.string.sport_route))
        host.key(23)
        shows("0°")
        host.key(22)
        host.wait(1.0)
        shows("45°")
        host.key(4)
        hides("45°")
        host.key(61)
        shows(text(R.string.act_1))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun route3DDrawsA22KmRouteAndKeepsThePastBelowTheCursor() {
        host.start()
        val north = List(21) { GpsPoint(40.0 + it * 0.01, -3.0) }
        fun draw(fit: Boolean): Bitmap {
            host.activity.setContent { Route3D(north, 0, 4f, Modifier.fillMaxSize(), fitRoute = fit) }
            host.wait(0.1)
            return host.bitmap()
        }
        draw(true)
        // Following the cursor (56% down, heading north), the trace behind it stays below it.
        val b = draw(false)
        // Counts pixels with a green channel above 100 in the top half of the centre column; there
        // must be none.
        assertEquals(0, (0 until b.height / 2).count { android.graphics.Color.green(b.getPixel(b.width / 2, it)) > 100 })
    }

    /**
     * Without a workout or route, a left swipe shows the map titled title_where, and a right swipe
     * returns to the day page.
     */
    @Test fun swipeSwitchesPage() {
        host.start()
        host.watch(hello(1))
        compose.onRoot().performTouchInput { swipeLeft() }
        host.wait(0.1)
        shows(text(R.string.title_where))
        compose.onRoot().performTouchInput { swipeRight() }
        host.wait(0.1)
        shows(text(R.string.title_today))
    }

    /**
     * The view stays on the day page at 19 s of silence and turns to the signal-lost pairing view
     * by 21.5 s.
     */
    @Test fun silenceOver20sFallsBackToThePairingView() {
        host.start()
        host.watch(hello(1))
        host.wait(19.0)
        shows(text(R.string.title_today))
        host.wait(2.5)
        shows(text(R.string.st_signal_lost), text(R.string.pair_title))
    }
}
