/*
 * Robolectric tests of GattLink against host-side fakes. A Watch writes one packet of each type
 * and an IphoneRelay notifies, and each packet is decoded with Codec.apply into one HudState. A
 * second test checks that stop drops the retry left by starting with Bluetooth off.
 */
package com.zaldetia.fithud

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldetia.fithud.Packets.day
import com.zaldetia.fithud.Packets.gps
import com.zaldetia.fithud.Packets.hello
import com.zaldetia.fithud.Packets.metrics
import com.zaldetia.fithud.Packets.region
import com.zaldetia.fithud.Packets.rings
import com.zaldetia.fithud.Packets.well
import com.zaldetia.fithud.host.IphoneRelay
import com.zaldetia.fithud.host.Watch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class GattLinkTest {
    @Test fun packetsOfEachTypeLandInHudStateFromWatchAndRelay() {
        // The shadow adapter must be enabled for start to proceed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        var s = HudState()
        // Joined as MainActivity joins them.
        val link = GattLink(ApplicationProvider.getApplicationContext(), 0xAB,
            onPacket = { raw, src -> s = Codec.apply(s, raw, src) }, onStatus = {})
        link.start()
        val watch = Watch({ link })
        watch.connect()
        // One packet per type. The expected state below shows the scaling, such as dist10 123
        // becoming distM 1230 and day distance 612 becoming 6120 m.
        listOf(hello(1), metrics(3, 1, 61, 140, 55, 123, 4321, 298, 171), rings(24, 30, 310, 500, 188, 52),
            gps(40.5, -3.25, 650, 320, 90), day(8432, 612, 9, 48, 141, 452, 63, 97),
            well(78, 84, 71, 46, 52, 50, 55, 28, 22), region(41.5, 2.25, 5000)).forEach(watch::write)
        // Packets reach onPacket through the main looper, so it must be idled before asserting.
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        assertEquals(HudState(linked = true, source = "WATCH", lastRx = s.lastRx,
            activity = 3, state = 1, elapsed = 61, hr = 140, kcal = 55, distM = 1230, steps = 4321, paceSecKm = 298, cadence = 171,
            sportMin = 24, sportGoal = 30, kcalToday = 310, kcalGoal = 500, maxHr = 188, restHr = 52,
            readiness = 78, sleepScore = 84, recoveryScore = 71, hrv = 46, hrvBase = 50, rhrBase = 55,
            daySteps = 8432, dayDistM = 6120, flights = 9, hrMin = 48, hrMax = 141, sleepMin = 452, hrNow = 63, spo2 = 97,
            route = listOf(GpsPoint(40.5, -3.25)), altM = 650, speedCms = 320, course = 90, altRef = 650,
            hrHist = listOf(140), hrT0 = 61, wStress = 28, wDrowsy = 22,
            regionLat = 41.5, regionLon = 2.25, regionRadiusM = 5000, regionSeq = 1), s)

        val relay = IphoneRelay()
        relay.advertise()
        main.idle()
        relay.accept()
        // The 500 ms idle runs the link's delayed work after accept, before the relay sends its
        // notification.
        main.idleFor(Duration.ofMillis(500))
        relay.notify(metrics(3, 1, 62, 141))
        main.idle()
        // The same link now reports the relay as the source.
        assertEquals(listOf("IPHONE", 62, 141), listOf(s.source, s.elapsed, s.hr))
    }

    /**
     * With Bluetooth off, start reports one status. Ten seconds of looper time after stop must
     * bring no further status.
     */
    @Test fun stopDropsTheBluetoothOffRetry() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val status = mutableListOf<String>()
        val link = GattLink(ApplicationProvider.getApplicationContext(), 0xAB, onPacket = { _, _ -> }, onStatus = { status += it })
        link.start()
        link.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(1, status.size)
    }
}
