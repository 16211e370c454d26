package com.zaldetia.fithud

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import java.security.SecureRandom

class MainActivity : ComponentActivity() {

    private var state by mutableStateOf(HudState())
    private var status by mutableStateOf("")  // set at runtime (getString needs a live context)
    private var showSplash by mutableStateOf(true)
    // 0 = main HUD, -1 = the other page; page keys toggle between them
    private var page by mutableStateOf(0)
    // Explore view toggle: switched with center/enter on page -1,
    // closed with back.
    private var explore by mutableStateOf(false)
    // Route-view rotation in degrees, stepped by 45 per page key while
    // exploring; animated before it is drawn.
    private var bearing by mutableStateOf(0f)
    // Status line reported by offline map requests
    private var mapStatus by mutableStateOf("")
    private val perms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { startLink() }
    private var link: GattLink? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = getString(R.string.st_starting)
        // Layout preview state passed in through the intent (see PreviewHook).
        PreviewHook.state(intent)?.let { state = it; status = "PREVIEW" }
        // Optional start page from the launching intent.
        intent?.getStringExtra("page")?.toIntOrNull()?.let {
            // Out-of-range values clamp to the nearest page, e.g. "5" gives 0 and "-3" gives -1.
            page = it.coerceIn(-1, 0)
        }
        // An intent carrying "scene" skips the splash unless it also asks for it with "splash".
        if (intent?.hasExtra("scene") == true && intent?.hasExtra("splash") != true)
            showSplash = false
        // Keep the screen on and hide the system bars.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestMaxRefreshRate()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        setContent {
            // "Zombie linked" guard: if linked but nothing has arrived for
            // more than 20 s, fall back to the not-linked HUD.
            LaunchedEffect(Unit) {
                while (true) {
                    delay(1_000)
                    // Checked once a second, so a silent link falls back between 20 and about 21 s
                    // after the last received message.
                    if (state.linked && System.currentTimeMillis() - state.lastRx > 20_000) {
                        state = state.copy(linked = false)
                        status = getString(R.string.st_signal_lost)
                    }
                }
            }

            // Compass animation: eased rotation towards the current bearing.
            val brgAnim by animateFloatAsState(
                bearing,
                tween(550, easing = FastOutSlowInEasing),
                label = "brg",
            )
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                HudScreen(
                    state,
                    status,
                    page,
                    explore,
                    brgAnim,
                    { dir ->
                        if (explore) bearing += dir * 45f
                        else page = if (page == -1) 0 else -1
                    },
                    { explore = it },
                    mapStatus,
                )
                // Whenever the workout state toggles, reset transient HUD state:
                // close explore and return to the main page.
                val prevW = remember { mutableStateOf(state.inWorkout) }
                // prevW starts at the current value, so the first run of this effect changes
                // nothing and a start page taken from the intent survives; only a later toggle
                // resets page and explore.
                LaunchedEffect(state.inWorkout) {
                    if (prevW.value != state.inWorkout) {
                        prevW.value = state.inWorkout
                        explore = false
                        page = 0
                    }
                }
                // A new region from the watch requests offline maps for it
                // (see OfflineMaps).
                LaunchedEffect(state.regionSeq) {
                    // The effect also runs on first composition; a regionSeq of 0 means no region
                    // has arrived yet, so nothing is requested.
                    if (state.regionSeq > 0)
                        OfflineMaps.request(
                            this@MainActivity,
                            state.regionLat,
                            state.regionLon,
                            state.regionRadiusM,
                        ) { mapStatus = it }
                }
                if (showSplash) {
                    Splash { showSplash = false }
                }
            }
        }

        // Runtime perms: advertise + connect/scan on Android 12+,
        // fine location on older versions.
        val needed = if (Build.VERSION.SDK_INT >= 31)
            arrayOf(
                android.Manifest.permission.BLUETOOTH_ADVERTISE,
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN,
            )
        else arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
        if (needed.all {
                ContextCompat.checkSelfPermission(this, it) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
            }) startLink() else perms.launch(needed)
    }

    // Pairing code persisted in SharedPreferences so it stays the same
    // across reconnects and restarts.
    private fun pairingCode(): Int {
        val sp = getSharedPreferences("pairing", MODE_PRIVATE)
        val saved = sp.getInt("code", -1)
        if (saved >= 0) return saved
        // Codes cover 0..65535 so they always fit four hex digits, and -1 can serve as the
        // "nothing saved" marker because a stored code is never negative.
        val c = SecureRandom().nextInt(0x10000)
        sp.edit().putInt("code", c).apply()
        return c
    }

    /**
     * Zero-padded uppercase hex, e.g. code 171 shows as "FIT-00AB".
     */
    private val codeText: String get() = "FIT-%04X".format(pairingCode())

    private fun startLink() {
        // Both onCreate and the permission callback reach here, so this keeps a single GattLink
        // per activity.
        if (link != null) return
        link = GattLink(
            this,
            pairingCode(),
            onPacket = { raw, src -> state = Codec.apply(state, raw, src) },
            onStatus = { st ->
                // While waiting for the watch, show the pairing code next to
                // the status.
                status = if (st == getString(R.string.st_waiting_watch)) "$st · $codeText" else st
            },
        ).also { it.start() }
    }

    /** Pick the highest refresh mode the panel supports (same resolution) and
     *  pin it as the window's preferred mode. */
    private fun requestMaxRefreshRate() {
        // Any failure here is only logged and the window keeps its default mode.
        try {
            val display = if (Build.VERSION.SDK_INT >= 30) display else @Suppress("DEPRECATION") windowManager.defaultDisplay
            val modes = display?.supportedModes ?: return
            val current = display.mode
            // Only modes with the current physical resolution are kept, so the window changes
            // refresh rate and never resolution.
            val best = modes.filter {
                it.physicalWidth == current.physicalWidth &&
                    it.physicalHeight == current.physicalHeight
            }.maxByOrNull { it.refreshRate } ?: return
            val lp = window.attributes
            lp.preferredDisplayModeId = best.modeId
            lp.preferredRefreshRate = best.refreshRate
            window.attributes = lp
            Log.i("SportsRings", "refresh modes=${modes.joinToString { "%.0fHz".format(it.refreshRate) }} → %.0fHz".format(best.refreshRate))
        } catch (e: Exception) {
            Log.w("SportsRings", "refresh: $e")
        }
    }

    // Apply preview state and the page extra from an intent delivered to the
    // running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        PreviewHook.state(intent)?.let { state = it }
        intent.getStringExtra("page")?.toIntOrNull()?.let {
            page = it.coerceIn(-1, 0)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val delta = when (keyCode) {
            KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_PAGE_DOWN,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> 1
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_PAGE_UP,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> -1
            else -> 0
        }
        if (delta == 0) {
            // Back with explore closed falls through to the default handling below.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back leaves explore first.
                if (explore) {
                    explore = false
                    return true
                }
            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
                page == -1 && (!state.inWorkout || Proto.hasRoute(state.activity))) {
                // Center/enter on page -1 toggles explore.
                explore = !explore
                return true
            }
            return super.onKeyDown(keyCode, event)
        }
        // Page keys rotate the view while exploring, otherwise switch pages.
        if (explore) {
            // The bearing is never wrapped to 0..360 (nine presses give 405), so the animation
            // always turns exactly 45 degrees instead of swinging back a full circle.
            bearing += delta * 45f
        } else {
            // With only two pages, either direction flips between 0 and -1.
            page = if (page != -1) -1 else 0
        }
        return true
    }

    override fun onDestroy() {
        // The link is stopped before the activity is torn down.
        link?.stop()
        super.onDestroy()
    }
}
