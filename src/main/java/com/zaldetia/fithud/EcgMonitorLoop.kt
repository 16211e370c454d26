package com.zaldetia.fithud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

/** Scrolls the ECG strip one sample at a time, synthesising each new sample from the current heart rate. */
internal suspend fun ecgMonitorLoop(spNow: State<Float>, hrNow: State<Int>, buf: FloatArray, n: Int, tick: MutableState<Int>) {
    var lastRealMs = 0L
    var accumSamples = 0f
    var phase = 0f
    while (true) {
        withFrameNanos { ns ->
            if (lastRealMs == 0L) lastRealMs = ns
            // Capped so a long stall adds at most 0.1 s of samples, e.g. 12 at spNow 1.
            val realSeconds = ((ns - lastRealMs) / 1e9f).coerceAtMost(0.1f)
            lastRealMs = ns
            val sampleRate = spNow.value * 120f
            accumSamples += realSeconds * sampleRate
            val hr = hrNow.value
            var moved = false
            while (accumSamples >= 1f) {
                accumSamples -= 1f
                System.arraycopy(buf, 1, buf, 0, n - 1)
                if (hr > 30) {
                    // advance the beat phase by one sample's share of a heartbeat
                    phase = (phase + hr / 60f / sampleRate) % 1f
                    buf[n - 1] = ecgWave(phase)
                } else {
                    buf[n - 1] = 0f
                }
                moved = true
            }
            // Bumped only when the strip shifted, so readers redraw only then.
            if (moved) tick.value++
        }
    }
}

/**
 * One heartbeat of an ECG trace for [phase] in [0, 1): flat baseline 0, a small P wave, a sharp
 * QRS spike peaking at 1 and a T wave, each a Gaussian bump (Q and S dip below the baseline).
 */
internal fun ecgWave(phase: Float): Float {
    fun bump(centre: Float, width: Float, height: Float): Float {
        val d = (phase - centre) / width
        return height * kotlin.math.exp(-d * d)
    }
    return bump(0.18f, 0.025f, 0.12f) + bump(0.285f, 0.008f, -0.12f) + bump(0.3f, 0.01f, 1.01f) +
        bump(0.315f, 0.008f, -0.2f) + bump(0.55f, 0.045f, 0.28f)
}
