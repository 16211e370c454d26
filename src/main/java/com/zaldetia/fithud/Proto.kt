/*
 * Holds the Bluetooth LE identifiers and one-byte message-type codes. It also turns numeric
 * activity codes into display-name resources and category tests. A code can belong to several
 * categories: 18 records a route, is speed-based and is mountain.
 */
package com.zaldetia.fithud

import java.util.UUID

/** BLE service/characteristic ids and message types. */
object Proto {
    /**
     * SERVICE and DATA differ only in their first group.
     */
    val SERVICE: UUID = UUID.fromString("F17B0001-4A3C-4F8E-9C1D-0F1E2D3C4B5A")
    val DATA: UUID = UUID.fromString("F17B0002-4A3C-4F8E-9C1D-0F1E2D3C4B5A")
    /**
     * CCCD is the standard Bluetooth Client Characteristic Configuration descriptor, which is
     * written to turn notifications on.
     */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Message types run from 0x01 through 0x08 with no gaps or repeats.
     */
    const val T_METRICS = 0x01
    const val T_RINGS = 0x02
    const val T_GPS = 0x03
    const val T_DAY = 0x04
    const val T_HELLO = 0x05
    const val T_WELL = 0x06
    const val T_REGION = 0x07
    const val T_MAP = 0x08

    /**
     * Codes 0 to 28 each map to their own name. Any other value, including a negative one, falls
     * back to act_11, so an unknown code reads as activity 11.
     */
    fun activityNameRes(a: Int): Int = when (a) {
        0 -> R.string.act_0
        1 -> R.string.act_1
        2 -> R.string.act_2
        3 -> R.string.act_3
        4 -> R.string.act_4
        5 -> R.string.act_5
        6 -> R.string.act_6
        7 -> R.string.act_7
        8 -> R.string.act_8
        9 -> R.string.act_9
        10 -> R.string.act_10
        11 -> R.string.act_11
        12 -> R.string.act_12
        13 -> R.string.act_13
        14 -> R.string.act_14
        15 -> R.string.act_15
        16 -> R.string.act_16
        17 -> R.string.act_17
        18 -> R.string.act_18
        19 -> R.string.act_19
        20 -> R.string.act_20
        21 -> R.string.act_21
        22 -> R.string.act_22
        23 -> R.string.act_23
        24 -> R.string.act_24
        25 -> R.string.act_25
        26 -> R.string.act_26
        27 -> R.string.act_27
        28 -> R.string.act_28
        else -> R.string.act_11
    }

    /** Activities that record a route. */
    fun hasRoute(a: Int) = a in setOf(
        1, 2, 3, 4, 17, 18, 19, 20, 21, 22, 23, 24, 26, 27, 28)

    /** Speed-based sports. */
    fun speedBased(a: Int) = a in setOf(
        3, 13, 18, 19, 21, 22, 23, 24, 26, 27, 28)

    /** Mountain/uphill sports. */
    fun mountain(a: Int) = a in setOf(
        4, 17, 18, 19, 20, 21, 25)
}
