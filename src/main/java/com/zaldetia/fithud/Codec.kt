package com.zaldetia.fithud

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sqrt

/** Aplica paquetes a un HudState. Dispatch por tipo. */
object Codec {
    /**
     * Returns a new state and leaves s untouched; the first byte selects the packet type.
     */
    fun apply(s: HudState, raw: ByteArray, source: String): HudState {
        if (raw.isEmpty()) return s
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        // Any non-empty packet, even of an unknown type, marks the state linked and stamps source
        // and time.
        var n = s.copy(linked = true, source = source, lastRx = System.currentTimeMillis())
        try {
            when (b.get().toInt() and 0xFF) {
                Proto.T_METRICS -> {
                    val activity = b.u8(); val state = b.u8(); val tS = b.u16(); val hr = b.u8()
                    // Distance arrives in tens of metres: 1234 becomes 12340 m.
                    val kcal = b.u16(); val dist = b.u16() * 10; val steps = b.int
                    val pace = b.u16(); val cad = b.u8()
                    // Inicio de sesión: state 1 llegando desde el estado 0 o 3 reinicia
                    // ruta, desnivel, historial de FC y splits.
                    val begins = state == 1 && (s.state == 0 || s.state == 3)
                    val route = if (begins) listOf<GpsPoint>() else s.route
                    val ascent = if (begins) 0 else s.ascentM
                    val descent = if (begins) 0 else s.descentM
                    val altRef = if (begins) Int.MIN_VALUE else s.altRef
                    var hrH = if (begins) listOf<Int>() else s.hrHist
                    val hrT0 = if (begins) 0 else s.hrT0
                    val splits = if (begins) listOf<Int>() else s.splits
                    // A split is the elapsed time when the whole-kilometre count rises, e.g. 990
                    // to 1000 m. A jump over two kilometres adds only one split.
                    val newSplits = if (!begins && dist / 1000 > s.distM / 1000 && dist > 0) splits + tS else splits
                    var t0 = hrT0
                    // hrHist por elapsed: los huecos se rellenan repitiendo el último BPM
                    // válido; el array queda alineado al tiempo transcurrido.
                    if ((state == 1 || state == 2) && hr in 30..250) {
                        val h = hrH.toMutableList()
                        if (h.isEmpty()) t0 = tS
                        // Slot index is seconds since the first sample. With t0 100, tS 103 and
                        // one entry, two copies of the last BPM are padded, then hr goes in slot
                        // 3. A negative index is dropped, and an earlier slot is overwritten.
                        val idx = tS - t0
                        if (idx >= 0) {
                            val last = h.lastOrNull() ?: hr
                            while (h.size < idx) h.add(last)
                            if (h.size == idx) h.add(hr) else h[idx] = hr
                        }
                        // Keeps at most the newest 7200 entries; t0 moves past the dropped ones.
                        hrH = if (h.size > 7200) { t0 += h.size - 7200; h.takeLast(7200) } else h
                    }
                    n = n.copy(
                        activity = activity, state = state, elapsed = tS, hr = hr,
                        kcal = kcal, distM = dist, steps = steps,
                        paceSecKm = pace, cadence = cad, route = route,
                        ascentM = ascent, descentM = descent, altRef = altRef,
                        hrHist = hrH,
                        hrT0 = t0, splits = newSplits
                    )
                }
                Proto.T_RINGS -> {
                    n = n.copy(
                        sportMin = b.u16(), sportGoal = b.u16(), kcalToday = b.u16(), kcalGoal = b.u16(),
                        maxHr = b.u8(), restHr = b.u8()
                    )
                }
                Proto.T_GPS -> {
                    val lat = b.float.toDouble(); val lon = b.float.toDouble()
                    val alt = b.short.toInt(); val speed = b.u16(); val course = b.u16()
                    val pt = GpsPoint(lat, lon)
                    val prev = s.route
                    // Points under 2 m from the last one are skipped, and the route keeps the
                    // newest 6000.
                    val route = if (prev.isNotEmpty() && dist(prev.last(), pt) < 2.0) prev
                                else (prev + pt).takeLast(6000)
                    // D+/D- por acumulación de cambios de altitud (>=3 m, histéresis).
                    var ascent = s.ascentM; var descent = s.descentM; var altRef = s.altRef
                    if (altRef != Int.MIN_VALUE) {
                        val up = alt - altRef
                        // The reference moves only after a 3 m change. With ref 100, a reading of
                        // 102 adds nothing and 103 adds 3. Int.MIN_VALUE means there is no
                        // reference yet.
                        if (up >= 3) { ascent += up; altRef = alt }
                        else {
                            val down = altRef - alt
                            if (down >= 3) { descent += down; altRef = alt }
                        }
                    } else altRef = alt
                    n = n.copy(route = route, altM = alt, speedCms = speed, course = course,
                               ascentM = ascent, descentM = descent, altRef = altRef)
                }
                Proto.T_DAY -> {
                    val steps = b.int; val dist = b.u16() * 10; val flights = b.u16()
                    val hrMin = b.u8(); val hrMax = b.u8(); val sleep = b.u16()
                    val hrNow = b.u8(); val spo2 = b.u8()
                    n = n.copy(daySteps = steps, dayDistM = dist, flights = flights,
                               hrMin = hrMin, hrMax = hrMax, sleepMin = sleep,
                               hrNow = hrNow, spo2 = spo2)
                }
                Proto.T_HELLO -> {
                    b.u8() // byte ignorado
                    n = n.copy(source = if (b.u8() == 2) "IPHONE" else "WATCH")
                }
                Proto.T_WELL -> {
                    val ready = b.u8(); val sleep = b.u8(); val recov = b.u8(); val hrv = b.u16()
                    val rhr = b.u8(); val hrvBase = b.u16(); val rhrBase = b.u8()
                    n = n.copy(readiness = ready, sleepScore = sleep, recoveryScore = recov, hrv = hrv,
                               restHr = rhr, hrvBase = hrvBase, rhrBase = rhrBase)
                    // Cola opcional de 2 B.
                    if (b.remaining() >= 2) {
                        val stress = b.u8(); val drowsy = b.u8()
                        n = n.copy(wStress = stress, wDrowsy = drowsy)
                    }
                }
                Proto.T_REGION -> {
                    val lat = b.float.toDouble(); val lon = b.float.toDouble()
                    val radius = b.u16()
                    n = n.copy(regionLat = lat, regionLon = lon, regionRadiusM = radius,
                               regionSeq = s.regionSeq + 1)
                }
                // The whole packet goes to SceneStore, type byte included.
                Proto.T_MAP -> SceneStore.feed(raw)
            }
        } catch (_: Exception) {
            // Paquetes truncados no rompen: se devuelve lo aplicado hasta ahí
        }
        // Each branch copies only after all its reads, so a truncated packet keeps the old metrics
        // but is still marked linked.
        return n
    }

    private fun ByteBuffer.u8() = get().toInt() and 0xFF
    private fun ByteBuffer.u16() = short.toInt() and 0xFFFF

    /** Distancia aprox. en metros entre dos puntos GPS (suficiente para dedupe de micro-movimientos). */
    fun dist(a: GpsPoint, c: GpsPoint): Double {
        // Flat-earth approximation, fine over short hops: 0.00001° of latitude is about 1.1 m.
        val dx = Math.toRadians(c.lon - a.lon) * cos(Math.toRadians((a.lat + c.lat) / 2))
        val dy = Math.toRadians(c.lat - a.lat)
        return sqrt(dx * dx + dy * dy) * 6_371_000.0
    }
}
