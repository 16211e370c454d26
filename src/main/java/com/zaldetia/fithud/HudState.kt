package com.zaldetia.fithud

/**
 * Estado completo que el HUD renderiza.
 *
 * Los campos que la banda no reporta valen 0 y el HUD los oculta ("—").
 */
data class HudState(
    val linked: Boolean = false,
    val source: String = "",
    val lastRx: Long = 0L,         // epoch ms de la última transmisión de la banda

    // Workout
    val activity: Int = 0,
    val state: Int = 0,            // 1 en curso, 2 pausa
    val elapsed: Int = 0,          // segundos
    val hr: Int = 0,               // bpm
    val kcal: Int = 0,
    val distM: Int = 0,            // metros acumulados
    val steps: Int = 0,            // pasos del workout
    val paceSecKm: Int = 0,        // ritmo, seg/km
    val cadence: Int = 0,

    // Diarios / anillos
    val sportMin: Int = 0,
    val sportGoal: Int = 30,
    val kcalToday: Int = 0,
    val kcalGoal: Int = 500,

    // Métricas de banda. Las no reportadas quedan 0.
    val maxHr: Int = 190,
    val restHr: Int = 0,
    val readiness: Int = 0,
    val sleepScore: Int = 0,
    val recoveryScore: Int = 0,
    val hrv: Int = 0,
    val hrvBase: Int = 0,
    val rhrBase: Int = 0,          // referencia para restHr
    // resumen del día
    val daySteps: Int = 0,
    val dayDistM: Int = 0,
    val flights: Int = 0,
    val hrMin: Int = 0,
    val hrMax: Int = 0,
    val sleepMin: Int = 0,        // total de sueño, en minutos
    val hrNow: Int = 0,           // último BPM
    val spo2: Int = 0,

    // Ruta GPS acumulada en activo (lat/lon en grados).
    val route: List<GpsPoint> = emptyList(),

    // Realtime:
    val altM: Int = 0,            // altitud (m)
    val speedCms: Int = 0,       // velocidad (cm/s, = km/h*100/3.6)
    val course: Int = 0,          // rumbo 0-359
    val ascentM: Int = 0,        // ascenso acumulado
    val descentM: Int = 0,       // descenso acumulado
    val altRef: Int = Int.MIN_VALUE,  // alt de referencia / MIN = sin fijar

    // Histórico de la sesión: curva de BPM y parciales por km
    val hrHist: List<Int> = emptyList(),
    // segundo de actividad en que empezó hrHist
    val hrT0: Int = 0,
    val splits: List<Int> = emptyList(),   // seg/km por cada km completado

    // Nativo de la banda:
    val wStress: Int = 0,         // estrés 1-100
    val wDrowsy: Int = 0,         // somnolencia 1-100

    // GEOFENCE: centro y radio de la región cruzada.
    val regionLat: Double = 0.0,
    val regionLon: Double = 0.0,
    val regionRadiusM: Int = 0,
    val regionSeq: Int = 0,       // se incrementa por cada cruce nuevo
) {
    // Fallback solo si la banda NO manda estrés. Con HRV + RHR hace una
    // estimación gruesa.
    val stress: Int
        get() {
            if (wStress > 0) return wStress
            // Guarding hrvBase also avoids dividing by zero in the next line.
            if (hrv <= 0 || hrvBase <= 0) return 0
            // Example: hrv 40 against hrvBase 50 gives (1 - 0.8) * 120 = 24. An hrv above its base
            // makes this negative and lowers stress.
            val byHrv = (1.0 - hrv.toDouble() / hrvBase) * 120.0
            val byRhr = if (restHr > 0 && rhrBase > 0) (restHr - rhrBase) * 3.0 else 0.0
            // With restHr 60 and rhrBase 55 the RHR part is 15, so 45 + 24 + 15 = 84. The floor of
            // 1 keeps 0 meaning "no data".
            return (45.0 + byHrv + byRhr).toInt().coerceIn(1, 100)
        }

    // Somnolencia estimada. Se usa la nativa si existe. Si no,
    // se estima desde el sueño de la noche con recuperación como
    // correctivo. 0 = "—" (sin datos todavía).
    val drowsiness: Int
        get() {
            if (wDrowsy > 0) return wDrowsy
            if (sleepMin <= 0) return 0

            // 1) viene del sueño. 7.5 h ideal = 0; más corto duele.
            val base = ((450 - sleepMin).coerceAtLeast(0) / 450.0 * 70.0)
            // 2) recuperación baja empuja arriba (si se reporta).
            val recov = if (recoveryScore > 0) (100 - recoveryScore) * 0.3 else 15.0
            // Example: 300 min of sleep gives 150 / 450 * 70 ≈ 23.3, and recovery 70 adds 9,
            // giving 32. Without a recovery score a fixed 15 is added. The floor of 1 keeps 0 for
            // "—".
            return (base + recov).toInt().coerceIn(1, 100)
        }

    // A paused session still counts as a workout.
    val inWorkout: Boolean get() = state == 1 || state == 2
    val paused: Boolean get() = state == 2
}
