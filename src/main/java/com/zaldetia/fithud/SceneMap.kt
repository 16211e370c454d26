/*
 * Draws a tilted, rotating pseudo-3D map on two stacked canvases. The first canvas converts scene
 * geometry and the GPS route into local metres around the last route point, rotates it by a
 * heading, tilts it into screen space and paints water, parks, roads, the route and extruded
 * buildings in back-to-front layers. The second canvas draws a pulsing marker at the camera
 * origin. Both canvases read from one infinite transition. Scratch paths are remembered across
 * recompositions and rewound before each use, so they must not be shared with other drawing.
 */
package com.zaldetia.fithud

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun SceneMap3D(scene: MapScene, route: List<GpsPoint>, fixedHeading: Boolean, headingDeg: Float, m: Modifier) {
    val tr = rememberInfiniteTransition(label = "sm")
    // One full turn every 70 seconds; used as the heading only when fixedHeading is false.
    val theta by tr.animateFloat(0f, 360f, infiniteRepeatable(tween(70000, easing = LinearEasing)), label = "th")
    // Runs from 0 to 1 every 1.4 seconds and drives the marker ring's radius and fade.
    val pulse by tr.animateFloat(0f, 1f, infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "pu")

    // Tilt angle in radians: its sine compresses depth and its cosine scales height. The marker
    // canvas repeats 0.6f, so both must change together.
    val perspective = 0.6f

    // Reused scratch paths to avoid per-frame allocations
    val tmpPath = remember { Path() }
    val roadPathMinor = remember { Path() }
    val roadPathMajor = remember { Path() }
    val routePath = remember { Path() }

    Box(m, contentAlignment = Alignment.TopStart) {
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        // Metres per degree of longitude at the scene latitude; for example, at 60° that is 111320
        // × 0.5 = 55660 m. Latitude uses a fixed 110574 m per degree.
        val mPerLon = 111320.0 * cos(Math.toRadians(scene.lat))
        // The camera centre is the last route point in metres from the scene origin. An empty
        // route centres on the origin.
        val cx = if (route.isEmpty()) 0f else ((route.last().lon - scene.lon) * mPerLon).toFloat()
        val cy = if (route.isEmpty()) 0f else ((route.last().lat - scene.lat) * 110574.0).toFloat()
        val headAngle = if (fixedHeading) headingDeg else theta
        val ang = Math.toRadians(headAngle.toDouble()).toFloat()
        val cosA = cos(ang); val sinA = sin(ang)
        val sin0 = sin(perspective); val cos0 = cos(perspective)
        // Pixels per metre, so 430 m spans the width at zero heading; a 1080 px width gives about
        // 2.51 px/m.
        val s = w / 430f
        val camX = w / 2f; val camY = h * 0.72f

        fun pX(x: Float, y: Float): Float =
            camX + ((x - cx) * cosA - (y - cy) * sinA) * s
        // Rotated depth is scaled by sin0 (about 0.565) and height by cos0 (about 0.825). Both are
        // subtracted from camY, so farther or taller points move up the screen.
        fun pY(x: Float, y: Float, hh: Float): Float =
            camY - (((x - cx) * sinA + (y - cy) * cosA) * sin0 + hh * cos0) * s

        val base = Palette.base

        // water
        for (poly in scene.water) {
            tmpPath.rewind()
            // Polygons are flat x,y pairs; a trailing odd value is ignored.
            val n = poly.size / 2
            for (i in 0 until n) {
                val x = pX(poly[i * 2], poly[i * 2 + 1]); val y = pY(poly[i * 2], poly[i * 2 + 1], 0f)
                if (i == 0) tmpPath.moveTo(x, y) else tmpPath.lineTo(x, y)
            }
            // The path is closed only for three or more points; water is outlined, not filled.
            if (n > 2) tmpPath.close()
            drawPath(tmpPath, base.copy(alpha = 0.22f), style = Stroke(width = 1.2f))
        }
        // parks
        for (poly in scene.parks) {
            tmpPath.rewind(); val n = poly.size / 2
            for (i in 0 until n) {
                val x = pX(poly[i * 2], poly[i * 2 + 1]); val y = pY(poly[i * 2], poly[i * 2 + 1], 0f)
                if (i == 0) tmpPath.moveTo(x, y) else tmpPath.lineTo(x, y)
            }
            if (n > 2) tmpPath.close()
            drawPath(tmpPath, base.copy(alpha = 0.10f))
        }
        // roads — minor and major each batched into one path
        roadPathMinor.rewind(); roadPathMajor.rewind()
        for (ri in scene.roads.indices) {
            val p = scene.roads[ri]
            // roadMajor is read with the same index as roads, so it needs at least as many
            // entries.
            val target = if (scene.roadMajor[ri]) roadPathMajor else roadPathMinor
            val n = p.size / 2
            for (i in 0 until n) {
                val x = pX(p[i * 2], p[i * 2 + 1]); val y = pY(p[i * 2], p[i * 2 + 1], 0f)
                // Each road begins with moveTo, so polylines in the shared batch path stay
                // disconnected.
                if (i == 0) target.moveTo(x, y) else target.lineTo(x, y)
            }
        }
        drawPath(roadPathMinor, base.copy(alpha = 0.40f), style = Stroke(width = 1.4f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawPath(roadPathMajor, base.copy(alpha = 0.85f), style = Stroke(width = 3.2f, cap = StrokeCap.Round, join = StrokeJoin.Round))

        // route breadcrumb
        if (route.size > 1) {
            routePath.rewind()
            route.forEachIndexed { i, p ->
                val mx = ((p.lon - scene.lon) * mPerLon).toFloat()
                val my = ((p.lat - scene.lat) * 110574.0).toFloat()
                // Route points are lifted 1 m so the line sits just above ground-level features.
                if (i == 0) routePath.moveTo(pX(mx, my), pY(mx, my, 1f))
                else routePath.lineTo(pX(mx, my), pY(mx, my, 1f))
            }
            // A wide faint stroke forms a halo under the narrow opaque line.
            drawPath(routePath, base.copy(alpha = 0.25f), style = Stroke(width = 9f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(routePath, base, style = Stroke(width = 3.6f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }

        // buildings — forward cull, hard cap, painter's algorithm (far -> near), reused scratch path
        val vis = ArrayList<Int>(64)
        for (idx in scene.bld.indices) {
            val dx = scene.bldCx[idx] - cx; val dy = scene.bldCy[idx] - cy
            // "fwd" equals the screen-x term of pX and "right" equals the depth term of pY. The
            // test keeps centres within 330 m sideways and from 260 m behind to 420 m ahead in
            // depth.
            val fwd = dx * cosA - dy * sinA; val right = dx * sinA + dy * cosA
            if (abs(fwd) < 330f && right < 420f && right > -260f) vis.add(idx)
        }
        // Sorting by centroid depth, largest first, paints far buildings before near ones so
        // nearer walls cover them.
        val sorted = vis.sortedByDescending { val dx = scene.bldCx[it] - cx; val dy = scene.bldCy[it] - cy; dx * sinA + dy * cosA }
        // Keeps the last 220 entries, which are the nearest; 300 visible buildings keep sorted
        // indices 80 through 299.
        val capped = if (sorted.size > 220) sorted.subList(sorted.size - 220, sorted.size) else sorted

        for (idx in capped) {
            val fp = scene.bld[idx]
            val n = fp.size / 2; if (n < 3) continue
            // Heights below 3 m are raised to 3 so every building shows some wall.
            val hgt = scene.bldH[idx].coerceAtLeast(3f)
            val bmin = scene.bldMin[idx]
            for (i in 0 until n) {
                val ax = fp[i * 2]; val ay = fp[i * 2 + 1]
                // The modulo wraps the last corner back to the first to close the ring of walls.
                val bx = fp[((i + 1) % n) * 2]; val by = fp[((i + 1) % n) * 2 + 1]
                val b0x = pX(ax, ay); val b0y = pY(ax, ay, bmin)
                val b1x = pX(bx, by); val b1y = pY(bx, by, bmin)
                val t1x = pX(ax, ay); val t1y = pY(ax, ay, hgt)
                val t2x = pX(bx, by); val t2y = pY(bx, by, hgt)
                // The top corner lies straight above the base corner, so the cross product of the
                // base edge and the wall edge reduces to one term.
                val facing = (b1x - b0x) * (t1y - b0y)
                // When the roof projects above the base, t1y − b0y is negative, so any edge
                // running right to left on screen is skipped.
                if (facing > 0f) continue
                tmpPath.rewind()
                // Outlines the wall quad along the base from a to b, then back along the top from
                // b to a.
                tmpPath.moveTo(b0x, b0y); tmpPath.lineTo(b1x, b1y); tmpPath.lineTo(t2x, t2y); tmpPath.lineTo(t1x, t1y)
                tmpPath.close()
                drawPath(tmpPath, base.copy(alpha = 0.16f))
                drawPath(tmpPath, base.copy(alpha = 0.45f), style = Stroke(width = 1f))
            }
            // roof
            tmpPath.rewind()
            // The roof is drawn after the walls so its outline stays on top.
            for (i in 0 until n) {
                val x = pX(fp[i * 2], fp[i * 2 + 1]); val y = pY(fp[i * 2], fp[i * 2 + 1], hgt)
                if (i == 0) tmpPath.moveTo(x, y) else tmpPath.lineTo(x, y)
            }
            tmpPath.close()
            drawPath(tmpPath, base.copy(alpha = 0.10f))
            drawPath(tmpPath, base.copy(alpha = 0.90f), style = Stroke(width = 1.3f))
        }
    }

    // player "you" dot at the camera origin with a pulsing ring
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        val s = w / 430f
        // Scale and tilt are recomputed here instead of shared; they must match the map canvas.
        val cos0 = cos(0.6f)
        val px = w / 2f
        // This equals pY at the camera centre with height 2, so the dot sits 2 m above ground.
        val py = h * 0.72f - 2f * cos0 * s
        val base = Palette.base
        // The ring grows from 10 to 24 px while its alpha falls from 0.35 to 0.
        val r = 10f + pulse * 14f
        drawCircle(base.copy(alpha = (1f - pulse) * 0.35f), radius = r, center = Offset(px, py), style = Stroke(width = 2f))
        drawCircle(base, radius = 6f, center = Offset(px, py))
        drawCircle(Color.Black, radius = 6f, center = Offset(px, py), style = Stroke(width = 2f))
    }

    }
}

/**
 * Appends flat x,y pairs to p through the given projections and closes it for three or more
 * points. It does not rewind p first.
 */
private fun FloatArray.fillPath(p: Path, sx: (Float, Float) -> Float, sy: (Float, Float) -> Float) {
    val n = size / 2
    for (i in 0 until n) {
        val x = sx(this[i * 2], this[i * 2 + 1]); val y = sy(this[i * 2], this[i * 2 + 1])
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    if (n > 2) p.close()
}
