/*
 * Draws a GPS route as a tilted pseudo-3D map on a Compose Canvas. Route3D turns latitude and
 * longitude into flat local metres at the route's mean latitude, then picks a centre, a
 * half-extent and a rotation. It passes every world point through project, which rotates,
 * perspective-divides and tilts the point into screen pixels. The depth factor that project
 * returns also feeds brightness, so nearer parts of the grid, trace and km posts are drawn
 * brighter and thicker. One infinite transition supplies both the orbit angle and the cursor
 * pulse, and textPaint builds the paint for every text label.
 */
package com.zaldetia.fithud

import android.graphics.Paint
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Proyección fake-3D de la ruta: se rota según el rumbo y se inclina con una cámara.
 * fitRoute=true → encuadra toda la ruta y orbita; false → ventana fija centrada en el
 * cursor y orientada según heading.
 * Rejilla topográfica, traza con muros, marcas de km, cursor con dirección y label de distancia.
 */
@Composable
fun Route3D(
    route: List<GpsPoint>,
    coveredM: Int,
    unit: Float,
    m: Modifier,
    fitRoute: Boolean = true,
    heading: Float = 0f,
    cursorLabelM: Int? = null,
    tilt: Float = 0.42f
) {
    // A single transition drives both animations, so the canvas is redrawn continuously. theta
    // completes a full turn every 52 s and is used only when fitRoute is true.
    val tr = rememberInfiniteTransition(label = "m3")
    val theta by tr.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(52_000, easing = LinearEasing)), label = "th"
    )
    // pulse ramps from 0 to 1 every 1.4 s. The cursor ring grows from radius 6 px to 28 px while
    // fading from alpha 0.55 to 0.
    val pulse by tr.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "pu"
    )
    val density = LocalDensity.current
    // Tamaños de texto en px.
    val fs = with(density) { (2.3f * unit).sp.toPx() }
    // distFs is about 1.4 times fs and is used only for the distance label next to the cursor.
    val distFs = with(density) { (3.2f * unit).sp.toPx() }
    // Strings are resolved here because stringResource is composable and the draw lambda below is
    // not.
    val searching = stringResource(R.string.searching_gps)
    val compassN = stringResource(R.string.compass_n)
    val nextKmBanner = stringResource(R.string.next_km_banner)

    Canvas(m) {
        // With no points, the min, max and last calls below would throw, so only the placeholder
        // text is drawn, shifted 3.4·fs left of centre.
        if (route.isEmpty()) {
            drawContext.canvas.nativeCanvas.drawText(
                searching, size.width / 2 - 3.4f * fs, size.height / 2,
                textPaint(fs, Palette.dim)
            )
            return@Canvas
        }
        // One degree of latitude is taken as 111,320 m, and one degree of longitude shrinks by
        // cos(lat). At 60° a degree of longitude is about 55,660 m.
        val latRad = Math.toRadians(route.map { it.lat }.average())
        val mLon = 111_320.0 * cos(latRad)
        val xs = DoubleArray(route.size) { route[it].lon * mLon }
        val ys = DoubleArray(route.size) { route[it].lat * 111_320.0 }
        // With fitRoute, the centre is the midpoint of the bounding box; otherwise it is the last
        // point, where the cursor sits.
        val cx = if (fitRoute) (xs.min() + xs.max()) / 2 else xs.last()
        val cy = if (fitRoute) (ys.min() + ys.max()) / 2 else ys.last()
        // The half-extent is half the larger side of the bounding box, with a floor of 60 m so a
        // single point never gives a zero divisor. For example, a 2 km by 800 m route gives 1000.
        val extent = if (fitRoute)
            maxOf(maxOf(xs.max() - xs.min(), ys.max() - ys.min()) / 2, 60.0)
        else 250.0                                       // ventana ~500 m centrada en el cursor
        // One extent maps to 44% of the shorter canvas side, before depth and tilt are applied.
        val scale = (minOf(size.width, size.height) * 0.44f) / extent.toFloat()
        val rot = Math.toRadians(if (fitRoute) theta.toDouble() else heading.toDouble())
        val cr = cos(rot)
        val sr = sin(rot)
        val hx = size.width / 2f
        val hy = size.height * 0.56f

        // Rejilla topográfica: el paso es el primero que deja como mucho ~4 líneas por semiextensión
        // Past 8 km a whole number of kilometres does.
        val gridStep = listOf(25.0, 50.0, 100.0, 200.0, 250.0, 500.0, 1000.0, 2000.0).firstOrNull { extent / it <= 4.0 }
            ?: (1000.0 * ceil(extent / 4000.0))
        // Lines reach 1.15·extent on each side. With extent 1000 the step is 250, limit is
        // ceil(4.6) = 5, and the check below drops k = ±5 because 1250 exceeds 1150.
        val limit = ceil(extent * 1.15 / gridStep).toInt()
        for (k in -limit..limit) {
            val v = k * gridStep
            if (abs(v) > extent * 1.15) continue
            // Each k gives two lines, a at constant x = cx+v and b at constant y = cy+v. Each line
            // is sampled at 17 evenly spaced points.
            val a = Path(); val b = Path()
            var isFirst = true
            val steps = 16
            for (i in 0..steps) {
                val u = -extent * 1.15 + i * (2 * extent * 1.15 / steps)
                val p1 = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, cx + v, cy + u)
                val q1 = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, cx + u, cy + v)
                if (isFirst) { a.moveTo(p1.first, p1.second); b.moveTo(q1.first, q1.second); isFirst = false }
                else { a.lineTo(p1.first, p1.second); b.lineTo(q1.first, q1.second) }
            }
            // The two lines through the centre (k = 0) are drawn about twice as opaque as the
            // rest.
            val alpha = if (k == 0) 0.16f else 0.075f
            drawPath(a, Palette.base.copy(alpha = alpha), style = Stroke(1f))
            drawPath(b, Palette.base.copy(alpha = alpha), style = Stroke(1f))
        }

        // Traza: sombra, huella luminosa, muros, línea firme + marcas de km recorridos
        val wall = 2.2f * unit
        val fill = Path(); val lid = Path()
        // (x, y, rumbo) de cada km cumplido
        val kms = mutableListOf<Triple<Double, Double, Double>>()
        // distAcc is the path distance before the current point, and nextKm is the next
        // whole-kilometre threshold in metres.
        var distAcc = 0.0; var nextKm = 1000.0
        for (i in route.indices) {
            val g = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, xs[i], ys[i])
            val gt = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, xs[i], ys[i], wall)
            if (i == 0) { fill.moveTo(g.first, g.second); lid.moveTo(gt.first, gt.second) }
            else {
                fill.lineTo(g.first, g.second); lid.lineTo(gt.first, gt.second)
                val seg = hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1])
                val startDist = distAcc
                // A long segment can cross several thresholds, so one mark is added per threshold.
                // The seg > 0 guard skips repeated points, which would divide by zero. With
                // distAcc 900 and seg 250, f = 0.4, and 2000 is not reached.
                while (distAcc + seg >= nextKm && seg > 0) {
                    val f = (nextKm - startDist) / seg
                    kms.add(
                        Triple(
                            xs[i - 1] + (xs[i] - xs[i - 1]) * f, ys[i - 1] + (ys[i] - ys[i - 1]) * f,
                            atan2(ys[i] - ys[i - 1], xs[i] - xs[i - 1])
                        )
                    )
                    nextKm += 1000.0
                }
                distAcc += seg
            }
        }
        // The faint ground trace is drawn first, so the walls and the raised line cover it.
        drawPath(fill, Palette.base.copy(alpha = 0.16f), style = Stroke(3f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // Muros: líneas verticales entre el suelo y la altura de la traza, cada ~1/70 de los puntos.
        val step = maxOf(1, route.size / 70)
        // With 350 points the step is 5. The last point gets a wall only when lastIndex is a
        // multiple of the step.
        for (i in 0..route.lastIndex step step) {
            val bPt = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, xs[i], ys[i])
            val tPt = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, xs[i], ys[i], wall)
            drawLine(
                Palette.base.copy(alpha = 0.1f + 0.1f * brightness(bPt.third)),
                Offset(bPt.first, bPt.second), Offset(tPt.first, tPt.second), 1f
            )
        }
        // Each raised segment is drawn twice: a wide faint glow (7–10 px), then a thin core
        // (1.8–3.2 px). Both are lit by the mean depth of the segment's two ends.
        for (i in 1 until route.size) {
            val b1 = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, xs[i - 1], ys[i - 1], wall)
            val b2 = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, xs[i], ys[i], wall)
            val lit = brightness((b1.third + b2.third) / 2)
            drawLine(
                Palette.base.copy(alpha = 0.1f + 0.12f * lit),
                Offset(b1.first, b1.second), Offset(b2.first, b2.second), 7f + 3f * lit, cap = StrokeCap.Round
            )
            drawLine(
                Palette.base.copy(alpha = 0.45f + 0.55f * lit),
                Offset(b1.first, b1.second), Offset(b2.first, b2.second), 1.8f + 1.4f * lit, cap = StrokeCap.Round
            )
        }

        // Marcas de km recorridos: poste perpendicular a la traza cada 1000 m
        val perp = extent * 0.07
        for ((n, km) in kms.withIndex()) {
            val (kx, ky, brg) = km
            // (-sin, cos) of the bearing is perpendicular to the travel direction, so the crossbar
            // spans ±0.07·extent metres across the trace on the ground.
            val ax = kx + perp * -sin(brg); val ay = ky + perp * cos(brg)
            val bx = kx - perp * -sin(brg); val by = ky - perp * cos(brg)
            val a3 = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, ax, ay)
            val b3 = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, bx, by)
            val pc = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, kx, ky)
            // The post rises to 2.6 wall heights above the trace, and a dot marks its top.
            val pt = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, kx, ky, wall * 2.6f)
            val shade = brightness(pc.third) * 0.45f + 0.55f
            drawLine(Palette.base.copy(alpha = shade), Offset(a3.first, a3.second), Offset(b3.first, b3.second), 2.4f, cap = StrokeCap.Round)
            drawLine(Palette.base.copy(alpha = shade * 0.8f), Offset(pc.first, pc.second), Offset(pt.first, pt.second), 1.6f)
            drawCircle(Palette.base.copy(alpha = shade), 3.2f, Offset(pt.first, pt.second))
            val lbl = "${n + 1} KM"
            // The label is kept inside the canvas: x is clamped so the measured text leaves a 2 px
            // margin, and the baseline is never above fs.
            val lx = (pt.first + 6f).coerceIn(2f, size.width - textPaint(fs, Palette.base).measureText(lbl) - 2f)
            drawContext.canvas.nativeCanvas.drawText(lbl, lx, (pt.second - 4f).coerceAtLeast(fs), textPaint(fs, Palette.base.copy(alpha = shade)))
        }

        // Salida
        val s = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, xs[0], ys[0])
        drawCircle(Palette.dim, 5f, Offset(s.first, s.second), style = Stroke(2f))

        // Cursor: pulso en el suelo + pilar + tracking de dirección con scope
        val lp = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, xs.last(), ys.last())
        val lt = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, xs.last(), ys.last(), wall)
        drawCircle(Palette.base.copy(alpha = (1f - pulse) * 0.55f), pulse * 22f + 6f, Offset(lp.first, lp.second), style = Stroke(2f))
        drawLine(Palette.hi.copy(alpha = 0.7f), Offset(lp.first, lp.second), Offset(lt.first, lt.second), 2f)
        // The heading is taken from up to three points back. If the cursor moved 1 m or less, the
        // plain dot below is drawn instead of the cone.
        val i0 = maxOf(0, route.lastIndex - 3)
        val dx = xs.last() - xs[i0]
        val dy = ys.last() - ys[i0]
        val d = hypot(dx, dy)
        if (d > 1.0) {
            // Cursor en dirección de marcha: cono fijo apuntando hacia adelante.
            val L = extent * 0.1
            val tx = xs.last() + (dx / d) * L
            val ty = ys.last() + (dy / d) * L
            val pTip = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, tx, ty, wall)
            val pL = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, xs.last() - (dy / d) * L * 0.45, ys.last() + (dx / d) * L * 0.45, wall)
            val pR = project(cx, cr, cy, sr, extent, hx, scale, hy, tilt, xs.last() + (dy / d) * L * 0.45, ys.last() - (dx / d) * L * 0.45, wall)
            val cone = Path().apply { moveTo(pTip.first, pTip.second); lineTo(pL.first, pL.second); lineTo(pR.first, pR.second); close() }
            drawPath(cone, Palette.hi.copy(alpha = 0.9f))
            drawPath(cone, Color.Black, style = Stroke(1.2f))
        } else {
            drawCircle(Color.Black, 7f, Offset(lt.first, lt.second))
            drawCircle(Palette.hi, 5f, Offset(lt.first, lt.second))
        }
        // Distancia junto al cursor, si se indica.
        if (cursorLabelM != null && cursorLabelM != 0) {
            drawContext.canvas.nativeCanvas.drawText(
                "%,d m".format(cursorLabelM), lt.first + 10f, lt.second - 6f, textPaint(distFs, Palette.hi)
            )
        }

        // Brújula: N proyectada en el borde del mapa
        val rad = minOf(size.width, size.height) * 0.47f
        // World north (0, rad) is rotated and then tilted like project does, but without the depth
        // divisor, so N stays on a fixed ellipse around the centre.
        val nx = hx + (-sr * rad).toFloat()
        val ny = hy - (tilt * (cr * rad)).toFloat()
        drawContext.canvas.nativeCanvas.drawText(compassN, nx - 0.3f * fs, ny + 0.35f * fs, textPaint(fs, Palette.dim))

        // Marcador del próximo km
        val toNext = 1000 - (coveredM % 1000)
        if (coveredM > 0) {
            drawContext.canvas.nativeCanvas.drawText(
                nextKmBanner.format(coveredM / 1000 + 1, toNext), 4f, size.height - 6f, textPaint(fs, Palette.dim)
            )
        }
    }
}

/** Punto 3D proyectado: (screenX, screenY, factor de perspectiva). */
private fun project(
    cx: Double, cr: Double, cy: Double, sr: Double, extent: Double,
    hx: Float, scale: Float, hy: Float, tilt: Float,
    x: Double, y: Double, z: Float = 0f
): Triple<Float, Float, Float> {
    // Rotates the point about the view centre (cx, cy) by the angle whose cosine is cr and sine is
    // sr.
    val xr = (x - cx) * cr - (y - cy) * sr
    val yr = (x - cx) * sr + (y - cy) * cr
    // Farther points shrink: yr = extent gives depth 0.75 and yr = -extent about 1.49, matching
    // the 0.72..1.5 range that brightness maps to 0..1. Beyond 2·extent behind, depth stays at
    // about 2.94, so the divisor never reaches zero.
    val depth = 1f / ((yr / extent).coerceAtLeast(-2.0).toFloat() * 0.33f + 1f)
    val sx = hx + (xr * scale * depth).toFloat()
    // z is subtracted after depth scaling, so the same wall height looks shorter for farther
    // points.
    val sy = hy - (yr * scale * tilt * depth).toFloat() - z * depth
    return Triple(sx, sy, depth)
}

/** 0.72..1.5 de profundidad → 0..1 de brillo (más cerca = más luminoso). */
private fun brightness(depth: Float) = ((depth - 0.72f) / 0.78f).coerceIn(0f, 1f)

/** Anti-aliased canvas text paint: [size] in px, [color] from Compose, in the HUD's condensed face. */
internal fun textPaint(size: Float, color: Color) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    // Each call builds a new Paint, and the km labels call it twice per label, once to measure and
    // once to draw.
    textSize = size
    this.color = color.toArgb()
    typeface = CondensedFace
}
