// Stand-in for the phone that hosts the app: MainActivity launched in Robolectric with its
// launcher intent, Bluetooth on and its permissions granted (the permission dialog is the
// host's), with the watch and iPhone relay stand-ins, keys, the app's clock and screenshots.
package com.zaldetia.fithud.host

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zaldetia.fithud.GattLink
import com.zaldetia.fithud.MainActivity
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class Host(private val compose: ComposeTestRule) {
    lateinit var activity: MainActivity
        private set
    lateinit var watch: Watch
        private set
    val relay = IphoneRelay()
    private var watchUp = false
    private var relayUp = false

    fun start(extras: Map<String, String> = emptyMap()): Host {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(true); setIsMultipleAdvertisementSupported(true) }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        compose.mainClock.autoAdvance = false
        // The app's clock is the host's (Robolectric's), set to the real time at the start.
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli())
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        watch = Watch({ MainActivity::class.java.getDeclaredField("link").apply { isAccessible = true }.get(activity) as GattLink })
        wait(0.1)
        return this
    }

    /** Lets [seconds] of the app's clock pass: the main looper's and Compose's together. */
    fun wait(seconds: Double) {
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            val step = minOf(left, 250L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            compose.mainClock.advanceTimeBy(step)
            left -= step
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A packet from the watch, which connects first. */
    fun watch(packet: ByteArray) {
        if (!watchUp) { watch.connect(); watchUp = true; wait(0.05) }
        watch.write(packet)
        wait(0.05)
    }

    /** A packet from the iPhone relay, which is found and connected first. */
    fun iphone(packet: ByteArray) {
        if (!relayUp) { relay.advertise(); wait(0.05); relay.accept(); wait(0.5); relayUp = true }
        relay.notify(packet)
        wait(0.05)
    }

    /** Presses Android key [code] through the activity's window. */
    fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        wait(0.05)
    }

    /** What the screen shows (needs Robolectric's native graphics). */
    fun bitmap(): Bitmap {
        val v = activity.window.decorView
        return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }

    /** Saves what the screen shows as a PNG. */
    fun shot(file: File) {
        val bmp = bitmap()
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** One line of a run file: hex from the watch, `iphone HEX`, `key N`, `wait S`, `shot FILE.png`. */
    fun line(text: String) {
        val words = text.substringBefore('#').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return
        when (words[0]) {
            "iphone" -> iphone(hex(words.drop(1).joinToString("")))
            "key" -> key(words[1].toInt())
            "wait" -> wait(words[1].toDouble())
            "shot" -> shot(File(words[1]))
            else -> watch(hex(words.joinToString("")))
        }
    }

    companion object {
        fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
