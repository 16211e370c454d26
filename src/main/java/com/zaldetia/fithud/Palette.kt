package com.zaldetia.fithud

import androidx.compose.ui.graphics.Color

/**
 * Paleta verde sobre negro: acento base y sus variantes con alfa.
 */
object Palette {
    val base: Color = Color(0xFF00FF66)
    val hi: Color = base
    /**
     * The same green at 66%, 34% and 14% alpha.
     */
    val mid: Color = hi.copy(alpha = 0.66f)
    val dim: Color = hi.copy(alpha = 0.34f)
    val faint: Color = hi.copy(alpha = 0.14f)
}
