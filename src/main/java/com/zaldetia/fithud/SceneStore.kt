package com.zaldetia.fithud

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Gathers T_MAP packets into the [MapScene] that SceneMap3D draws. Layout, little-endian:
 * byte 0 = 0x08, byte 1 = part; part 0 begin (lat f32, lon f32: the origin, drops what was
 * gathered); 1 water, 2 park, 3 minor road, 4 major road (i16 x, y pairs, metres east/north of
 * the origin); 5 building (height u16, min height u16, then its footprint as i16 x, y pairs);
 * 6 end (what was gathered becomes [scene]). A truncated part is dropped.
 */
object SceneStore {
    /** The current scene; the HUD recomposes when it changes. */
    var scene by mutableStateOf<MapScene?>(null)
        private set

    private var lat = 0.0
    private var lon = 0.0
    private val water = ArrayList<FloatArray>()
    private val parks = ArrayList<FloatArray>()
    private val roads = ArrayList<FloatArray>()
    private val major = ArrayList<Boolean>()
    private val bld = ArrayList<FloatArray>()
    private val bldH = ArrayList<Float>()
    private val bldMin = ArrayList<Float>()

    fun feed(raw: ByteArray) {
        if (raw.size < 2) return
        val b = ByteBuffer.wrap(raw, 2, raw.size - 2).order(ByteOrder.LITTLE_ENDIAN)
        try {
            when (raw[1].toInt()) {
                0 -> {
                    val la = b.float.toDouble(); val lo = b.float.toDouble()
                    lat = la; lon = lo
                    listOf(water, parks, roads, major, bld, bldH, bldMin).forEach { it.clear() }
                }
                1 -> water += b.points()
                2 -> parks += b.points()
                3, 4 -> { roads += b.points(); major += raw[1].toInt() == 4 }
                5 -> {
                    val h = b.u16(); val min = b.u16()
                    bld += b.points(); bldH += h.toFloat(); bldMin += min.toFloat()
                }
                6 -> scene = MapScene(
                    lat, lon, water.toList(), parks.toList(), roads.toList(), major.toBooleanArray(),
                    bld.toList(), bldH.toFloatArray(), bldMin.toFloatArray(),
                    FloatArray(bld.size) { bld[it].mean(0) }, FloatArray(bld.size) { bld[it].mean(1) },
                )
            }
        } catch (_: Exception) {
            // A truncated part is dropped; what was gathered before it stays.
        }
    }

    // The rest of the packet as x, y pairs; an odd trailing byte marks it truncated.
    private fun ByteBuffer.points(): FloatArray {
        if (remaining() % 4 != 0) throw BufferUnderflowException()
        return FloatArray(remaining() / 2) { short.toFloat() }
    }

    // The mean of a footprint's x (first = 0) or y (first = 1) values.
    private fun FloatArray.mean(first: Int) = filterIndexed { k, _ -> k % 2 == first }.average().toFloat()

    private fun ByteBuffer.u16() = short.toInt() and 0xFFFF
}
