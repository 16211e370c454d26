/*
 * Renders the HUD in Compose from one HudState. HudScreen shows the pairing view until linked,
 * then the map page for page -1, else the workout page during a workout, else the day page. Every
 * page builds rows of Kpi cells through Cells and Cell, and v shows any field still at 0 as the
 * dash. Canvas helpers draw the ECG strip, the session heart-rate curve and the goal rings. The
 * map page hands the route to a scene, tile or plain 3D view. Gestures only report upward through
 * onPage and onExplore, so the caller owns page, explore and the bearing.
 */
package com.zaldetia.fithud

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Placeholder for a missing value. Cell compares a value against this same constant to hide its
 * unit, so v and Cell must keep using it.
 */
private const val NONE = "—"

/** The value as text, or "—" for 0: fields the band does not report stay 0 (HudState). */
private fun v(x: Int, text: String = x.toString()) = if (x == 0) NONE else text

/** Heart-rate zone 1..5 from the share of the maximum heart rate; 0 without a reading. */
private fun zone(hr: Int, maxHr: Int) = if (hr <= 0 || maxHr <= 0) 0 else when (hr * 100 / maxHr) {
    in 0 until 60 -> 1
    in 60 until 70 -> 2
    in 70 until 80 -> 3
    in 80 until 90 -> 4
    else -> 5
}

/** Level word for a 1-100 score: a third each; null for 0 ("—"). */
private fun level(x: Int, low: Int, mid: Int, high: Int) = when {
    // Zero or below means no reading, and the caller then shows no level word. Example: 33 is
    // still low, 50 falls in 34..66 and gives mid, and 67 gives high.
    x <= 0 -> null
    x <= 33 -> low
    x <= 66 -> mid
    else -> high
}

/**
 * The HUD: the pairing view while not linked, else page 0 (the workout, or the day outside one)
 * or page -1 (the map). A horizontal swipe calls [onPage] with -1 or 1; a tap on the map page
 * calls [onExplore] with !explore where the centre key would toggle it.
 */
@Composable
fun HudScreen(
    state: HudState,
    status: String,
    page: Int,
    explore: Boolean,
    brg: Float,
    onPage: (Int) -> Unit,
    onExplore: (Boolean) -> Unit,
    mapStatus: String,
) {
    // Explore is offered only on the map page. During a workout it also needs an activity that
    // Proto.hasRoute accepts; outside a workout any map page allows it. The tap detector reads
    // this value, so it is one of that pointerInput's keys and a change restarts the detector.
    val canExplore = page == -1 && (!state.inWorkout || Proto.hasRoute(state.activity))
    // The drag detector is keyed on Unit and never restarts. Going through this updated state
    // makes it call the latest onPage instead of the one captured in the first composition.
    val pageNow by rememberUpdatedState(onPage)
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // dx sums the horizontal drag in pixels and resets at each drag start. A drag
                // beyond 48 dp to the left (dx negative) sends 1, to the right sends -1, and
                // shorter drags send nothing. Example: at density 2, dx = -200 px exceeds 96 px
                // and sends 1.
                var dx = 0f
                detectHorizontalDragGestures(
                    onDragStart = { dx = 0f },
                    onDragEnd = { if (abs(dx) > 48.dp.toPx()) pageNow(if (dx < 0) 1 else -1) },
                ) { _, d -> dx += d }
            }
            .pointerInput(canExplore, explore) { detectTapGestures { if (canExplore) onExplore(!explore) } }
            .padding(12.dp),
    ) {
        // The gesture modifiers sit on the outer Box, so swipes still reach onPage while the
        // pairing view is up; the pages and the swipe hint are skipped.
        if (!state.linked) {
            Pairing(status)
            return@Box
        }
        // The page box takes all height left between the top bar and the hint through weight(1f).
        Column(Modifier.fillMaxSize()) {
            TopBar(status, state.source)
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The map check comes first, so page -1 shows the map even mid-workout; any other
                // page value shows the workout or the day.
                when {
                    page == -1 -> MapPage(state, explore, brg, mapStatus)
                    state.inWorkout -> WorkoutPage(state)
                    else -> TodayPage(state)
                }
            }
            Label(stringResource(R.string.swipe_hint), 8.sp, Palette.faint, Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/**
 * Shared text style for single lines: condensed family, bold unless told otherwise, no wrapping,
 * so a long value is cut off instead of taking a second line.
 */
@Composable
private fun Label(text: String, size: TextUnit, color: Color, m: Modifier = Modifier, weight: FontWeight = FontWeight.Bold) =
    Text(text, m, color = color, fontSize = size, fontFamily = Condensed, fontWeight = weight, maxLines = 1, softWrap = false)

/**
 * Centred title, the status text passed in from HudScreen, and a legal footer; only the footer may
 * wrap, and it is centred.
 */
@Composable
private fun Pairing(status: String) = Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Label(stringResource(R.string.pair_title), 26.sp, Palette.hi)
    Label(status, 16.sp, Palette.mid, Modifier.padding(top = 12.dp))
    Text(
        stringResource(R.string.legal_footer), Modifier.padding(top = 48.dp),
        color = Palette.dim, fontSize = 8.sp, textAlign = TextAlign.Center,
    )
}

/** Wall clock (tickClock) beside the link status and its source. */
@Composable
private fun TopBar(status: String, source: String) {
    // The initial value lets the first frame show the time at once. tickClock runs in the producer
    // scope and is what advances now, so each tick recomposes only this bar.
    val now by produceState(System.currentTimeMillis()) { tickClock(this) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Locale.ROOT keeps the digits ASCII whatever the device locale, and HH gives the 24-hour
        // clock.
        Label(SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(now)), 18.sp, Palette.hi)
        // Empty parts are dropped so a missing source leaves no dangling separator; with both
        // empty the label is blank.
        Label(listOf(status, source).filter { it.isNotEmpty() }.joinToString(" · "), 10.sp, Palette.dim,
            Modifier.padding(start = 12.dp))
    }
}

/** One KPI: small label above a large value and its unit. */
@Composable
private fun RowScope.Cell(k: Kpi, big: Boolean = false) = Column(Modifier.weight(1f).padding(4.dp)) {
    // weight(1f) gives every cell an equal share of the row, so each of five cells gets a fifth of
    // the width.
    Label(k.label, 9.sp, Palette.dim)
    Row(verticalAlignment = Alignment.Bottom) {
        Label(k.value, if (big) 34.sp else 22.sp, Palette.hi)
        // The unit is left out when there is none or when the value is the dash, so a missing
        // distance does not read as "— KM".
        if (k.unit.isNotEmpty() && k.value != NONE) Label(k.unit, 9.sp, Palette.mid, Modifier.padding(start = 3.dp, bottom = 3.dp))
    }
}

@Composable
private fun Cells(kpis: List<Kpi>, big: Boolean = false) = Row(Modifier.fillMaxWidth()) { kpis.forEach { Cell(it, big) } }

@Composable
private fun WorkoutPage(s: HudState) {
    val bpm = stringResource(R.string.unit_bpm)
    // Zone bands use the integer percent of maxHr. Example: hr 151 with maxHr 188 gives 15100 /
    // 188 = 80, which is zone 4. A 0 in either input gives 0, shown as the dash.
    val z = zone(s.hr, s.maxHr)
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(stringResource(Proto.activityNameRes(s.activity)), 14.sp, Palette.mid)
            if (s.paused) Label(stringResource(R.string.paused), 14.sp, Palette.hi, Modifier.padding(start = 10.dp))
        }
        // Large top row: elapsed clock, distance in km and zone. Each formatter's text passes
        // through v, so a 0 shows the dash rather than a formatted zero.
        Cells(listOf(
            Kpi(stringResource(R.string.lbl_time), v(s.elapsed, Fmt.clock(s.elapsed)), ""),
            Kpi(stringResource(R.string.lbl_distance), v(s.distM, Fmt.km(s.distM)), "KM"),
            Kpi(stringResource(R.string.lbl_zone), v(z), ""),
        ), big = true)
        // Speed-based activities show km/h from speedCms, the others pace per km. The last cell is
        // calories per hour in integer maths: 88 kcal at 605 s gives 88 * 3600 / 605 = 523.
        // Elapsed 0 gives 0 (the dash) instead of dividing by zero.
        Cells(listOf(
            if (Proto.speedBased(s.activity)) Kpi(stringResource(R.string.lbl_speed), v(s.speedCms, Fmt.speedKmh(s.speedCms)), "KM/H")
            else Kpi(stringResource(R.string.lbl_pace), v(s.paceSecKm, Fmt.pace(s.paceSecKm)), "/KM"),
            Kpi(stringResource(R.string.lbl_cadence), v(s.cadence), stringResource(R.string.unit_spm)),
            Kpi(stringResource(R.string.lbl_steps), v(s.steps), ""),
            Kpi(stringResource(R.string.lbl_calories), v(s.kcal), "KCAL"),
            Kpi(stringResource(R.string.lbl_kcal_rate), v(if (s.elapsed > 0) s.kcal * 3600 / s.elapsed else 0), ""),
        ))
        // This row appears only for activities Proto.mountain accepts, so the bottom block is
        // shorter for them.
        if (Proto.mountain(s.activity)) Cells(listOf(
            Kpi(stringResource(R.string.lbl_altitude), v(s.altM), "M"),
            Kpi(stringResource(R.string.lbl_ascent), v(s.ascentM), "M"),
            Kpi(stringResource(R.string.lbl_descent), v(s.descentM), "M"),
        ))
        // The bottom block takes the remaining height and splits it evenly, with heart rate on the
        // left and splits on the right.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Label(v(s.hr), 30.sp, Palette.hi)
                    Label(bpm, 9.sp, Palette.mid, Modifier.padding(start = 3.dp, bottom = 4.dp))
                }
                EcgStrip(s.hr, Modifier.fillMaxWidth().height(56.dp))
                Label(stringResource(R.string.lbl_hr_session), 9.sp, Palette.dim, Modifier.padding(top = 6.dp))
                HrCurve(s.hrHist, Modifier.fillMaxWidth().height(48.dp))
                Row {
                    // Integer average over the history. coerceAtLeast(1) makes an empty list give
                    // 0 (the dash) instead of dividing by zero, and maxOrNull handles the same
                    // empty case for the maximum.
                    Label("${stringResource(R.string.lbl_hr_avg)} ${v(s.hrHist.sum() / s.hrHist.size.coerceAtLeast(1))}", 10.sp, Palette.mid)
                    Label("${stringResource(R.string.lbl_hr_max)} ${v(s.hrHist.maxOrNull() ?: 0)}", 10.sp, Palette.mid, Modifier.padding(start = 12.dp))
                }
            }
            Splits(s, Modifier.weight(1f).padding(start = 12.dp))
        }
    }
}

/** The scrolling ECG strip: ecgMonitorLoop fills [buf] and bumps tick whenever it moved. */
@Composable
private fun EcgStrip(hr: Int, m: Modifier) {
    // 240 samples span the width. buf is shared with ecgMonitorLoop, which also receives n, so
    // both sizes must match.
    val n = 240
    val buf = remember { FloatArray(n) }
    // tick, speed and buf are remembered so recomposition does not reset them; the loop writes
    // them and the Canvas only reads them.
    val tick = remember { mutableStateOf(0) }
    val speed = remember { mutableStateOf(1f) }
    // The loop keeps running across recompositions, so it reads the newest hr through this state
    // instead of a captured value.
    val hrNow = rememberUpdatedState(hr)
    // The effect is keyed on Unit and launched before the early return below. The loop therefore
    // starts once and keeps running while hr is 0 and the placeholder shows.
    LaunchedEffect(Unit) { ecgMonitorLoop(speed, hrNow, buf, n, tick) }
    if (hr <= 0) {
        Box(m, contentAlignment = Alignment.CenterStart) { Label(stringResource(R.string.waiting_hr), 10.sp, Palette.dim) }
        return
    }
    Canvas(m) {
        // buf is a plain array that Compose does not observe. Reading tick in the draw lambda
        // subscribes this Canvas, so each bump redraws from buf.
        tick.value
        val p = Path()
        for (i in 0 until n) {
            // Points spread from 0 to the full width: i = 0 sits on the left edge and i = 239 on
            // the right.
            val x = size.width * i / (n - 1)
            // The baseline is at 80% of the height, drawn faint below. A sample of 0 stays on it,
            // and a sample of 1 rises to 10% from the top.
            val y = size.height * (0.8f - 0.7f * buf[i])
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        drawLine(Palette.faint, Offset(0f, size.height * 0.8f), Offset(size.width, size.height * 0.8f), 1f)
        drawPath(p, Palette.hi, style = Stroke(2f, cap = StrokeCap.Round))
    }
}

/** The session's heart-rate curve, one point per second of hrHist, scaled between its extremes. */
@Composable
private fun HrCurve(hist: List<Int>, m: Modifier) = Canvas(m) {
    // A line needs two points, so fewer draws nothing.
    if (hist.size < 2) return@Canvas
    // Five bpm of padding on each side keeps the extremes off the edges and makes hi - lo at least
    // 10, so a flat history cannot divide by zero. Example: readings 120..130 give lo 115 and hi
    // 135, and 130 is drawn a quarter of the height from the top.
    val lo = hist.min() - 5; val hi = hist.max() + 5
    val p = Path()
    hist.forEachIndexed { i, bpm ->
        val x = size.width * i / (hist.size - 1)
        val y = size.height * (1f - (bpm - lo).toFloat() / (hi - lo))
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    drawPath(p, Palette.mid, style = Stroke(1.5f))
}

/** Per-km times from splits (the elapsed time at each whole km), the last one, and the next km. */
@Composable
private fun Splits(s: HudState, m: Modifier) = Column(m) {
    // splits holds the cumulative elapsed seconds at each whole km, so subtracting the previous
    // entry gives each km's own time. Example: [300, 900] gives laps [300, 600].
    val laps = s.splits.mapIndexed { i, t -> t - (if (i == 0) 0 else s.splits[i - 1]) }
    Label(stringResource(R.string.lbl_partial), 9.sp, Palette.dim)
    // The latest lap is shown in large type. Before the first km the waiting text shows instead,
    // in smaller type.
    Label(laps.lastOrNull()?.let { Fmt.clock(it) } ?: stringResource(R.string.val_partial_wait),
        if (laps.isEmpty()) 11.sp else 22.sp, Palette.hi)
    Label(stringResource(R.string.lbl_partials), 9.sp, Palette.dim, Modifier.padding(top = 6.dp))
    // withIndex comes before takeLast, so lap numbers stay absolute: with 7 laps the list shows
    // laps 3 to 7.
    laps.withIndex().toList().takeLast(5).forEach { (i, t) -> Label("${i + 1}  ${Fmt.clock(t)}", 11.sp, Palette.mid) }
    Label(stringResource(R.string.lbl_next_km), 9.sp, Palette.dim, Modifier.padding(top = 6.dp))
    // Metres left to the next whole km. Example: distM 1500 gives 500, and an exact 2000 gives
    // 1000.
    Label(stringResource(R.string.val_in_m, 1000 - s.distM % 1000), 14.sp, Palette.hi)
}

@Composable
private fun TodayPage(s: HudState) {
    // Progress fractions for the rings. coerceAtLeast(1) guards a 0 goal; the fraction then equals
    // the raw count, and Rings clamps it to a full ring. Example: 24 of 30 sport minutes gives
    // 0.8.
    val goals = Goals(
        s.sportMin / s.sportGoal.coerceAtLeast(1).toFloat(), s.kcalToday / s.kcalGoal.coerceAtLeast(1).toFloat(),
        s.sportGoal, s.kcalGoal, s.maxHr,
    )
    val bpm = stringResource(R.string.unit_bpm)
    Column(Modifier.fillMaxSize()) {
        Label(stringResource(R.string.title_today), 14.sp, Palette.mid)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Rings(goals, Modifier.size(96.dp))
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Label("${v(s.sportMin)} / ${goals.timeGoal} ${stringResource(R.string.unit_min)}", 16.sp, Palette.hi)
                Label("${v(s.kcalToday)} / ${goals.kcalGoal} KCAL", 16.sp, Palette.mid)
                Cells(listOf(
                    Kpi(stringResource(R.string.lbl_steps_today), v(s.daySteps), ""),
                    Kpi(stringResource(R.string.lbl_dist_today), v(s.dayDistM, Fmt.km(s.dayDistM)), "KM"),
                ))
            }
        }
        Label(stringResource(R.string.lbl_hr_day), 9.sp, Palette.dim, Modifier.padding(top = 4.dp))
        // The day zone applies the same integer-percent bands as the workout page, to hrNow
        // against maxHr.
        Cells(listOf(
            Kpi(bpm, v(s.hrNow), ""),
            Kpi(stringResource(R.string.lbl_min), v(s.hrMin), bpm),
            Kpi(stringResource(R.string.lbl_max), v(s.hrMax), bpm),
            Kpi(stringResource(R.string.lbl_zone), v(zone(s.hrNow, goals.maxHr)), ""),
        ))
        Label(stringResource(R.string.sport_health), 9.sp, Palette.dim, Modifier.padding(top = 4.dp))
        Cells(listOf(
            Kpi(stringResource(R.string.lbl_readiness), v(s.readiness), ""),
            Kpi(stringResource(R.string.lbl_sleep), v(s.sleepMin, Fmt.sleep(s.sleepMin)), ""),
            Kpi(stringResource(R.string.lbl_recovery), v(s.recoveryScore), ""),
            Kpi(stringResource(R.string.lbl_hrv), v(s.hrv), "MS"),
            Kpi(stringResource(R.string.lbl_rest), v(s.restHr), bpm),
        ))
        // Stress takes the _m word set and drowsiness the _f set. level returns null for 0, so the
        // unit slot stays empty beside the dash. Example: stress 80 gives the high word and
        // drowsiness 20 the low one.
        val stress = level(s.stress, R.string.lvl_low_m, R.string.lvl_mid_m, R.string.lvl_high_m)
        val drowsy = level(s.drowsiness, R.string.lvl_low_f, R.string.lvl_mid_f, R.string.lvl_high_f)
        Cells(listOf(
            Kpi(stringResource(R.string.lbl_stress), v(s.stress), stress?.let { stringResource(it) } ?: ""),
            Kpi(stringResource(R.string.lbl_drowsy), v(s.drowsiness), drowsy?.let { stringResource(it) } ?: ""),
        ))
    }
}

/** Sport minutes and calories against their goals, as two progress arcs. */
@Composable
private fun Rings(g: Goals, m: Modifier) = Canvas(m) {
    // The outer ring is sport time and the inner ring calories. Insets of 8 and 30 px with a 14 px
    // stroke keep the two rings apart.
    listOf(g.timeP to Palette.hi, g.kcalP to Palette.mid).forEachIndexed { i, (p, c) ->
        val inset = 8f + i * 22f
        val tl = Offset(inset, inset)
        val sz = Size(size.width - 2 * inset, size.height - 2 * inset)
        // The faint full circle is the track. The arc over it starts at -90°, the top, and sweeps
        // clockwise by progress clamped to 0..1, so passing a goal shows a full ring.
        drawArc(Palette.faint, -90f, 360f, false, tl, sz, style = Stroke(14f))
        drawArc(c, -90f, 360f * p.coerceIn(0f, 1f), false, tl, sz, style = Stroke(14f, cap = StrokeCap.Round))
    }
}

@Composable
private fun MapPage(s: HudState, explore: Boolean, brg: Float, mapStatus: String) {
    val ctx = LocalContext.current
    // SceneStore.scene is Compose state, so a scene completed by SceneStore.feed recomposes this
    // page.
    val scene = SceneStore.scene
    // Tiles can show when online or once an offline region exists; a new map status re-checks.
    val tiles by produceState(false, mapStatus) {
        value = MapTiles.online(ctx)
        if (!value) MapTiles.hasOffline(ctx) { value = it }
    }
    // During a workout the title depends on whether the activity has a route. Outside one it shows
    // today's map when a route exists, else the position title.
    val title = when {
        s.inWorkout && Proto.hasRoute(s.activity) -> R.string.sport_route
        s.inWorkout -> R.string.sport_where
        s.route.isNotEmpty() -> R.string.title_today_map
        else -> R.string.title_where
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(stringResource(title), 14.sp, Palette.mid)
            // The bearing is normalised to 0..360 before printing. Example: -45 gives ((-45 % 360)
            // + 360) % 360 = 315, and 405 gives 45.
            if (explore) Label("%.0f°".format(Locale.ROOT, ((brg % 360) + 360) % 360), 14.sp, Palette.hi, Modifier.padding(start = 10.dp))
        }
        // clipToBounds stops the 3D views from drawing over the title or the status line.
        val m = Modifier.fillMaxWidth().weight(1f).clipToBounds()
        // Order of preference: a received scene, then the waiting text while there is no route,
        // then tiles when available, else the plain route. Route3D fits the whole route only
        // outside explore.
        when {
            scene != null -> SceneMap3D(scene, s.route, explore, brg, m)
            s.route.isEmpty() -> Box(m, contentAlignment = Alignment.Center) {
                Label(stringResource(R.string.waiting_watch_pos), 14.sp, Palette.dim)
            }
            tiles -> TileRoute3D(s.route, s.route.lastIndex, s.altM, explore, brg, m, dayMode = !s.inWorkout)
            else -> Route3D(s.route, s.distM, 4f, m, fitRoute = !explore, heading = brg, cursorLabelM = s.distM)
        }
        // The map status line shows only when there is text.
        if (mapStatus.isNotEmpty()) Label(mapStatus, 10.sp, Palette.mid)
    }
}
