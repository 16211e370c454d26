/*
 * Plays a timed splash animation of about 4.35 seconds and then calls a completion callback. A
 * coroutine in Splash turns elapsed wall-clock time into a seconds value, and each drawn element
 * derives its own 0..1 progress from that value by subtracting a start time, dividing by a
 * duration and easing the result. The canvas layers a field of faint specks, a sweeping bristle
 * brush and a ring mark crossed by a slash. Text fades in below with a moving gradient shimmer,
 * and at the end the whole box fades out while scaling up slightly.
 */
package com.zaldetia.fithud

import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/** The condensed bold face of the HUD; [Condensed] for Compose text, textPaint for canvas text. */
val CondensedFace: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
val Condensed = FontFamily(CondensedFace)

/**
 * Smoothstep with clamping, so times before an element starts give 0 and times past its end give
 * 1; for example x = 0.25 gives 0.0625 × 2.5 = 0.15625.
 */
private fun ease(x: Float): Float {
    val t = x.coerceIn(0f, 1f)
    return t * t * (3 - 2 * t)
}

/** Strokes the part of [path] between the fractions [from] and [to] of its length. */
private fun DrawScope.partial(path: Path, from: Float, to: Float, color: Color, width: Float, cap: StrokeCap = StrokeCap.Round) {
    // An empty or reversed range draws nothing.
    if (to <= from) return
    val measure = PathMeasure().apply { setPath(path, false) }
    val length = measure.length
    val seg = Path()
    measure.getSegment(length * from, length * to, seg, true)
    drawPath(seg, color, style = Stroke(width, cap = cap, join = StrokeJoin.Round))
}

/** Procedural painter: parallel bristles sweep across the canvas with eased, varied timing. */
private fun DrawScope.brush(t: Float, width: Float, bristles: Int, alpha: Float) {
    if (t <= 0f) return
    val w = size.width
    val cy = size.height * 0.47f
    for (i in 0 until bristles) {
        // Spreads bristles evenly from -0.5 to 0.5 across the band; with 22 bristles, i = 0 gives
        // -0.5 and i = 21 gives 0.5. The floor of 1 avoids dividing by zero when there is a single
        // bristle.
        val frac = i.toFloat() / (bristles - 1).coerceAtLeast(1) - 0.5f
        // A fixed pseudo-random value in 0..1 for each index, so every bristle keeps the same
        // timing, length and width from frame to frame.
        val seed = (sin(i * 12.9898f) * 0.5f + 0.5f)
        // A bristle finishes at t = 1.05 + 0.35·seed, so it never draws past a fraction of 0.82 to
        // 1 of its path; with seed 0 it is complete at 1.05 and stops at 82%.
        val local = ease((t / (1.05f + 0.35f * seed)))
        val delay = 0.82f + 0.18f * seed
        val path = Path().apply {
            moveTo(-w * 0.08f, cy + frac * width + 18f)
            cubicTo(w * 0.30f, cy + frac * width - 70f, w * 0.64f, cy + frac * width + 66f, w * 1.08f, cy + frac * width - 22f)
        }
        // Bristles fade toward the band edges: at the centre the factor is 1, and at |frac| = 0.5
        // it is 0.2.
        val a = alpha * (0.55f + 0.45f * seed) * (1f - 1.6f * abs(frac)).coerceAtLeast(0.08f)
        partial(path, 0f, local * delay, Palette.base.copy(alpha = a), width / bristles * (0.8f + 1.4f * seed))
    }
}

/**
 * Draws three concentric rings, each 0.13·s smaller than the last. Each ring has a faint full 270°
 * track opening at the bottom, overlaid by a brighter arc that grows with draw to 78%, 62% and 46%
 * of that sweep.
 */
private fun DrawScope.mark(cx: Float, cy: Float, s: Float, draw: Float) {
    val sw = s * 0.07f
    val radii = floatArrayOf(s * 0.43f, s * 0.43f - s * 0.13f, s * 0.43f - s * 2f * 0.13f)
    val ends = floatArrayOf(0.78f, 0.62f, 0.46f)
    val alphas = floatArrayOf(1f, 0.74f, 0.5f)
    for (i in radii.indices) {
        val r = radii[i]
        val tl = Offset(cx - r, cy - r)
        val sz = Size(r * 2f, r * 2f)
        drawArc(Palette.base.copy(alpha = 0.10f), 135f, 270f, false, tl, sz, style = Stroke(sw, 0f, StrokeCap.Round))
        drawArc(Palette.base.copy(alpha = alphas[i]), 135f, 270f * ends[i] * draw, false, tl, sz, style = Stroke(sw, 0f, StrokeCap.Round))
    }
    // Brush stroke through the rings, drawn with the same painter.
    val slash = Path().apply {
        moveTo(cx - s * 0.48f, cy + s * 0.12f)
        cubicTo(cx - s * 0.14f, cy - s * 0.14f, cx + s * 0.16f, cy + s * 0.34f, cx + s * 0.48f, cy + s * 0.02f)
    }
    // A wide translucent pass under a narrower solid pass gives the slash a soft edge.
    partial(slash, 0f, draw, Palette.base.copy(alpha = 0.25f), s * 0.11f)
    partial(slash, 0f, draw, Palette.base, s * 0.055f)
}

@Composable
fun Splash(onDone: () -> Unit) {
    // Holds elapsed seconds. Each write recomposes the screen, which redraws the canvas.
    var progress by remember { mutableStateOf(0f) } // seconds

    // Runs once. The loop polls the system clock about every 16 ms, so timing follows real time
    // even when frames are dropped, and it calls onDone once 4.35 s have passed.
    LaunchedEffect(Unit) {
        val start = System.nanoTime()
        while (progress < 4.35f) {
            progress = (System.nanoTime() - start) / 1_000_000_000f
            delay(16)
        }
        onDone()
    }

    val t = progress
    // Fades out from 3.85 s to 4.30 s, so the box is fully transparent before the loop ends and
    // onDone is called.
    val fadeOut = ease((t - 3.85f) / 0.45f)

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .graphicsLayer {
                alpha = 1f - fadeOut
                // Scale grows from 1 to 1.03 between 3.80 s and 4.30 s.
                val push = 1f + 0.03f * ease((progress - 3.80f) / 0.50f)
                scaleX = push; scaleY = push
            },
        contentAlignment = Alignment.Center,
    ) {
        // Draw order sets the layering: specks first, then the brush, then the mark on top.
        Canvas(Modifier.fillMaxSize()) {
            // Particle field
            repeat(700) { i ->
                val x = abs(sin(i * 78.233f) * 43758.547f) % 1f
                val y = abs(sin(i * 12.989f) * 24634.635f) % 1f
                // Each speck's position comes from a sine hash of its index, so the 1.2-pixel
                // specks stay put across frames.
                drawRect(Palette.base.copy(alpha = 0.05f),
                    topLeft = Offset(x * size.width, y * size.height), size = Size(1.2f, 1.2f))
            }
            // The brush starts 0.2 s in, with 22 bristles spread over a band 22 pixels tall.
            brush(progress - 0.20f, 22f, 22, 0.9f)
            val s = min(size.width, size.height) * 0.46f
            // The rings and slash draw between 1.5 s and 2.4 s. The check below skips the mark
            // entirely until just before its start.
            val draw = ease((progress - 1.5f) / 0.9f)
            if (progress > 1.45f) mark(size.width / 2, size.height * 0.44f, s, draw)
        }

        // The title fades in between 2.3 s and 2.9 s.
        val titleIn = ease((t - 2.3f) / 0.6f)
        // Shimmer: the gradient band sweeps across the title.
        val shimmer = ease((t - 2.9f) / 0.9f)
        // The gradient's start moves from -200 to 800 pixels over 2.9 s to 3.8 s, and the bright
        // band spans 260 pixels from that start.
        val grad = -200f + 1000f * shimmer
        Column(
            Modifier.align(Alignment.Center).padding(top = 250.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val brushGrad = Brush.horizontalGradient(
                listOf(Palette.base.copy(alpha = 0.8f), Color(0xFFE8FFEF), Palette.base.copy(alpha = 0.8f)),
                grad, grad + 260f,
            )
            // Letter spacing tightens from 7sp to 4sp between 2.3 s and 3.3 s while the title
            // fades in.
            Text(
                "SPORTSRINGS",
                style = TextStyle(
                    brush = brushGrad,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = Condensed,
                    letterSpacing = (7f - 3f * ease((t - 2.3f) / 1.0f)).sp,
                ),
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.alpha(titleIn),
            )
            // The tagline fades in between 3.0 s and 3.6 s, on the same curve as the legal text.
            Text(
                stringResource(R.string.tagline),
                color = Palette.base.copy(alpha = 0.7f),
                fontSize = 9.sp, fontWeight = FontWeight.Medium, letterSpacing = 3.5.sp,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.alpha(ease((t - 3.0f) / 0.6f))
                    .padding(top = 10.dp),
            )
        }

        // The legal text is pinned to the bottom centre, apart from the centred column.
        Text(
            stringResource(R.string.splash_legal),
            color = Palette.base.copy(alpha = 0.45f),
            fontSize = 6.sp, textAlign = TextAlign.Center, lineHeight = 8.sp,
            modifier = Modifier.align(Alignment.BottomCenter)
                .padding(start = 12.dp, end = 12.dp, bottom = 6.dp)
                .alpha(ease((t - 3.0f) / 0.6f)),
        )
    }
}
