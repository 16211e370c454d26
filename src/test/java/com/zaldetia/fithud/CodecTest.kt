/*
 * Tests Codec.apply as it folds packets built by Packets into a new HudState. They cover session
 * resets, the per-second heart-rate history, km splits, the route and altitude filters, the
 * optional wellness tail, and truncated or empty input. The feed helper applies packets in order
 * with source WATCH, each result feeding the next.
 */
package com.zaldetia.fithud

import com.zaldetia.fithud.Packets.gps
import com.zaldetia.fithud.Packets.metrics
import com.zaldetia.fithud.Packets.well
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CodecTest {
    private fun HudState.feed(vararg packets: ByteArray) = packets.fold(this) { s, p -> Codec.apply(s, p, "WATCH") }

    /**
     * From state 2, entering state 1 keeps every session field. Only from state 0 or 3 are route,
     * ascent, descent, hrHist, hrT0 and splits cleared, with altRef reset to Int.MIN_VALUE.
     */
    @Test fun sessionStartResetsOnlyFromStateZeroOrThree() {
        val old = HudState(state = 2, route = listOf(GpsPoint(1.0, 1.0)), ascentM = 5, descentM = 4,
            altRef = 10, hrHist = listOf(100), hrT0 = 3, splits = listOf(300))
        val resumed = old.feed(metrics(state = 1, t = 10))
        assertEquals(old.copy(linked = true, source = "WATCH", lastRx = resumed.lastRx, activity = 1, state = 1, elapsed = 10), resumed)
        for (from in listOf(0, 3)) {
            val s = old.copy(state = from).feed(metrics(state = 1, t = 10))
            assertEquals(listOf(emptyList<Any>(), 0, 0, Int.MIN_VALUE, emptyList<Any>(), 0, emptyList<Any>()),
                listOf(s.route, s.ascentM, s.descentM, s.altRef, s.hrHist, s.hrT0, s.splits))
        }
    }

    /**
     * hrHist has one slot per second from hrT0, and a gap from t 100 to 103 repeats the last
     * value. A later packet for second 101 overwrites its slot, t 99 before the start is dropped,
     * and the reading of 20 at t 102 leaves that slot unchanged. At 7200 slots the oldest go:
     * after t 7401, hrT0 = 7401 - 7200 + 1 = 202.
     */
    @Test fun hrHistPadsOverwritesDropsAndKeeps7200() {
        var s = HudState(state = 1).feed(metrics(t = 100, hr = 120), metrics(t = 103, hr = 130))
        assertEquals(listOf(120, 120, 120, 130), s.hrHist)
        s = s.feed(metrics(t = 101, hr = 90), metrics(t = 99, hr = 150), metrics(t = 102, hr = 20))
        assertEquals(listOf(120, 90, 120, 130), s.hrHist)
        s = s.feed(metrics(state = 2, t = 7400, hr = 140))
        assertEquals(7200, s.hrHist.size)
        assertEquals(listOf(130, 140), s.hrHist.takeLast(2))
        s = s.feed(metrics(state = 2, t = 7401, hr = 150))
        assertEquals(listOf(7200, 202), listOf(s.hrHist.size, s.hrT0))
        assertEquals(listOf(130, 140, 150), s.hrHist.takeLast(3))
    }

    /**
     * dist10 counts tens of metres, so 100 reaches 1 km and records t 300. A jump from 1.5 km to
     * 3.2 km adds only one split, 900.
     */
    @Test fun splitsAddElapsedWhenWholeKmCountRises() {
        var s = HudState(state = 1).feed(metrics(t = 280, dist10 = 99), metrics(t = 300, dist10 = 100), metrics(t = 310, dist10 = 150))
        assertEquals(listOf(300), s.splits)
        s = s.feed(metrics(t = 900, dist10 = 320))
        assertEquals(listOf(300, 900), s.splits)
    }

    /**
     * A point under 2 m from the last one is skipped: 0.00001° of latitude is about 1.1 m. At 6000
     * points, adding one drops the oldest.
     */
    @Test fun routeSkipsPointsUnder2mAndKeepsNewest6000() {
        val s = HudState().feed(gps(40.0, -3.0), gps(40.00001, -3.0), gps(40.00004, -3.0))
        assertEquals(2, s.route.size)
        val full = HudState(route = List(6000) { GpsPoint(40.0 + it * 0.001, -3.0) }).feed(gps(50.0, -3.0))
        assertEquals(6000, full.route.size)
        assertEquals(GpsPoint(40.001, -3.0), full.route.first())
        assertEquals(GpsPoint(50.0, -3.0), full.route.last())
    }

    /**
     * Altitude counts only once it differs from altRef by 3 m, and altRef then moves there.
     * 100→102 counts nothing, 103 adds 3 ascent, 101 counts nothing, and 99 adds 4 descent from
     * 103.
     */
    @Test fun ascentAndDescentMoveOnlyOnA3mChange() {
        var s = HudState().feed(gps(40.0, -3.0, alt = 100), gps(40.0, -3.0, alt = 102))
        assertEquals(listOf(0, 0, 100), listOf(s.ascentM, s.descentM, s.altRef))
        s = s.feed(gps(40.0, -3.0, alt = 103), gps(40.0, -3.0, alt = 101), gps(40.0, -3.0, alt = 99))
        assertEquals(listOf(3, 4, 99, 99), listOf(s.ascentM, s.descentM, s.altRef, s.altM))
    }

    /**
     * Cut to 6 bytes, the packet leaves hr and elapsed as they were, yet link, source and lastRx
     * still update.
     */
    @Test fun truncatedPacketKeepsOldValuesButMarksLinked() {
        val old = HudState(hr = 80, elapsed = 7)
        val s = old.feed(metrics(t = 50, hr = 150).copyOf(6))
        assertEquals(old.copy(linked = true, source = "WATCH", lastRx = s.lastRx), s)
        assertTrue(s.lastRx > 0)
    }

    /**
     * Without the last two values, wStress and wDrowsy keep 9. With them, stress and drowsiness
     * take the same values.
     */
    @Test fun wellTakesItsOptionalTail() {
        val s = HudState(wStress = 9, wDrowsy = 9).feed(well(78, 84, 71, 46, 52, 50, 55))
        assertEquals(listOf(78, 84, 71, 46, 52, 50, 55, 9, 9),
            listOf(s.readiness, s.sleepScore, s.recoveryScore, s.hrv, s.restHr, s.hrvBase, s.rhrBase, s.wStress, s.wDrowsy))
        val t = s.feed(well(78, 84, 71, 46, 52, 50, 55, 28, 22))
        assertEquals(listOf(28, 22), listOf(t.wStress, t.wDrowsy))
        assertEquals(listOf(28, 22), listOf(t.stress, t.drowsiness))
    }

    /**
     * assertSame requires the very same instance back, not an equal copy.
     */
    @Test fun emptyPacketChangesNothing() {
        val s = HudState(hr = 1)
        assertSame(s, Codec.apply(s, ByteArray(0), "WATCH"))
    }
}
