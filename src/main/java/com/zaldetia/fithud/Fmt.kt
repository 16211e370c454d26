package com.zaldetia.fithud

/** Formato compartido de métricas. */
object Fmt {
    fun clock(sec: Int): String {
        val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
        // Hours are shown only when nonzero: 3725 gives "1:02:05" and 65 gives "01:05".
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }
    fun km(m: Int) = "%.2f".format(m / 1000.0)
    fun pace(secKm: Int): String =
        if (secKm <= 0 || secKm > 3600) "--'--\"" else "%d'%02d\"".format(secKm / 60, secKm % 60)
    /**
     * Converts cm/s to km/h: 1000 gives "36.0".
     */
    fun speedKmh(cms: Int) = "%.1f".format(cms * 0.036)
    // Duración de sueño desde minutos ("7h 42m"); "--" cuando no hay dato.
    fun sleep(min: Int): String =
        if (min <= 0) "--" else "%dh %02dm".format(min / 60, min % 60)
}
