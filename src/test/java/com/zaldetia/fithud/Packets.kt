/*
 * Builds watch packets as byte arrays for the tests. Each starts with one-byte head values, the
 * first being the Proto type, followed by a little-endian body. Codec.apply consumes these in
 * SceneStoreTest.
 */
package com.zaldetia.fithud

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Packets as the watch sends them (little-endian), one builder per Proto type. */
object Packets {
    /**
     * Each head Int keeps only its low byte. The 256-byte buffer is trimmed to what was written,
     * and a body longer than that throws BufferOverflowException.
     */
    private fun build(vararg head: Int, body: ByteBuffer.() -> Unit = {}): ByteArray {
        val b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN)
        head.forEach { b.put(it.toByte()) }
        b.body()
        return b.array().copyOf(b.position())
    }
    private fun ByteBuffer.u8(vararg v: Int) = v.forEach { put(it.toByte()) }
    private fun ByteBuffer.u16(vararg v: Int) = v.forEach { putShort(it.toShort()) }

    /**
     * Layout is type, act, state, then t(u16), hr(u8), kcal(u16), dist10(u16), steps(i32),
     * pace(u16) and cad(u8). That is 17 bytes in all.
     */
    fun metrics(act: Int = 1, state: Int = 1, t: Int = 0, hr: Int = 0, kcal: Int = 0, dist10: Int = 0,
                steps: Int = 0, pace: Int = 0, cad: Int = 0) =
        build(Proto.T_METRICS, act, state) { u16(t); u8(hr); u16(kcal, dist10); putInt(steps); u16(pace); u8(cad) }
    fun rings(min: Int, minGoal: Int, kcal: Int, kcalGoal: Int, maxHr: Int, restHr: Int) =
        build(Proto.T_RINGS) { u16(min, minGoal, kcal, kcalGoal); u8(maxHr, restHr) }
    /**
     * lat and lon are narrowed to Float. alt, speed and course keep only their low 16 bits, so
     * values above 65535 wrap.
     */
    fun gps(lat: Double, lon: Double, alt: Int = 0, speed: Int = 0, course: Int = 0) =
        build(Proto.T_GPS) { putFloat(lat.toFloat()); putFloat(lon.toFloat()); u16(alt, speed, course) }
    fun day(steps: Int, dist10: Int, flights: Int, hrMin: Int, hrMax: Int, sleep: Int, hrNow: Int, spo2: Int) =
        build(Proto.T_DAY) { putInt(steps); u16(dist10, flights); u8(hrMin, hrMax); u16(sleep); u8(hrNow, spo2) }
    fun hello(src: Int) = build(Proto.T_HELLO, 0, src)
    fun well(ready: Int, sleep: Int, recov: Int, hrv: Int, rhr: Int, hrvBase: Int, rhrBase: Int, vararg tail: Int) =
        build(Proto.T_WELL, ready, sleep, recov) { u16(hrv); u8(rhr); u16(hrvBase); u8(rhrBase, *tail) }
    fun region(lat: Double, lon: Double, radius: Int) =
        build(Proto.T_REGION) { putFloat(lat.toFloat()); putFloat(lon.toFloat()); u16(radius) }
    /**
     * Head byte 0 after the type marks the start of a map. The body is the centre as two Floats.
     */
    fun mapBegin(lat: Float, lon: Float) = build(Proto.T_MAP, 0) { putFloat(lat); putFloat(lon) }
    /**
     * The second head byte is the part number. Optional pre values come first, then coordinates,
     * each as a 16-bit word. Negative values are two's complement, so -7 is written as F9 FF.
     */
    fun mapPart(part: Int, vararg xy: Int, pre: IntArray = IntArray(0)) = build(Proto.T_MAP, part) { u16(*pre); u16(*xy) }
    /**
     * Part 6 ends the map. The tests read SceneStore.scene only after it.
     */
    fun mapEnd() = build(Proto.T_MAP, 6)
}
