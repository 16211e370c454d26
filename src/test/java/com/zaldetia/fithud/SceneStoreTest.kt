/*
 * Checks how map packets become SceneStore.scene and the shape of ecgWave. Map parts gathered
 * between a begin and an end form one scene: 1 water, 2 parks, 3 minor roads, 4 major roads, and 5
 * buildings with height and base. A new begin discards a partial scene, and a truncated part is
 * skipped while the others are kept. Each test reads the scene from the global SceneStore after
 * sending its packets.
 */
package com.zaldetia.fithud

import com.zaldetia.fithud.Packets.mapBegin
import com.zaldetia.fithud.Packets.mapEnd
import com.zaldetia.fithud.Packets.mapPart
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SceneStoreTest {
    /**
     * Every packet gets a fresh HudState. Gathering a scene across packets therefore cannot rely
     * on HudState and must live in SceneStore.
     */
    private fun send(vararg packets: ByteArray) = packets.forEach { Codec.apply(HudState(), it, "WATCH") }

    @Test fun mapPacketsBecomeTheScene() {
        send(mapBegin(40.5f, -3.5f), mapPart(1, 1, 2, 3, 4, 5, 6), mapPart(2, -7, 8, 9, 10), mapPart(3, 0, 0, 100, 0),
            mapPart(4, 0, -50, 0, 50), mapPart(5, 0, 0, 10, 0, 10, 20, 0, 20, pre = intArrayOf(20, 5)), mapEnd())
        val s = SceneStore.scene!!
        assertEquals(listOf(40.5, -3.5), listOf(s.lat, s.lon))
        assertEquals(listOf(listOf(1f, 2f, 3f, 4f, 5f, 6f)), s.water.map { it.toList() })
        assertEquals(listOf(listOf(-7f, 8f, 9f, 10f)), s.parks.map { it.toList() })
        assertEquals(listOf(listOf(0f, 0f, 100f, 0f), listOf(0f, -50f, 0f, 50f)), s.roads.map { it.toList() })
        assertEquals(listOf(false, true), s.roadMajor.toList())
        assertEquals(listOf(listOf(0f, 0f, 10f, 0f, 10f, 20f, 0f, 20f)), s.bld.map { it.toList() })
        // pre (20, 5) gives height 20 and base 5. The centre is the mean of the corners: x
        // (0+10+10+0)/4 = 5 and y (0+0+20+20)/4 = 10.
        assertArrayEquals(floatArrayOf(20f, 5f, 5f, 10f), floatArrayOf(s.bldH[0], s.bldMin[0], s.bldCx[0], s.bldCy[0]), 0f)
    }

    @Test fun newBeginDropsAHalfGatheredScene() {
        send(mapBegin(1f, 1f), mapPart(1, 1, 1, 2, 2), mapBegin(2f, 2f), mapPart(2, 3, 3, 4, 4), mapEnd())
        val s = SceneStore.scene!!
        // Only the second begin's centre and its park survive; the water from the first,
        // unfinished scene is gone.
        assertEquals(listOf(2.0, 0, 1), listOf(s.lat, s.water.size, s.parks.size))
    }

    @Test fun truncatedPartIsDroppedAndTheRestKept() {
        // copyOf(5) keeps the two head bytes and three body bytes, which is not even two whole
        // words. copyOf(9) cuts the last byte of the road part's eight-byte body. Both parts are
        // therefore dropped.
        send(mapBegin(1f, 1f), mapPart(1, 1, 1, 2, 2), mapPart(5, 0, 0, 1, 0).copyOf(5), mapPart(3, 0, 0, 5, 5).copyOf(9),
            mapPart(4, 0, 0, 5, 5), mapEnd())
        val s = SceneStore.scene!!
        assertEquals(listOf(1, 0, 1), listOf(s.water.size, s.bld.size, s.roads.size))
        // Only the part 4 road remains, so the single road is major.
        assertEquals(listOf(true), s.roadMajor.toList())
    }

    @Test fun ecgWaveHasATallQrsAndAFlatBaseline() {
        // One beat sampled at 1000 evenly spaced phases from 0 up to 0.999.
        val beat = (0 until 1000).map { ecgWave(it / 1000f) }
        val peak = beat.max()
        assertTrue(peak in 0.9f..1.1f)
        assertTrue(beat.indexOf(peak) in 250..350)
        // P wave before the QRS and T wave after it: both well below the peak, above the baseline.
        assertTrue(beat.subList(100, 250).max() in 0.05f..peak / 3)
        assertTrue(beat.subList(400, 700).max() in 0.05f..peak / 3)
        // The baseline is the first 8% and the last 25% of the beat, and each of those samples
        // must stay within ±0.01.
        assertTrue((beat.subList(0, 80) + beat.subList(750, 1000)).all { kotlin.math.abs(it) < 0.01f })
    }
}
