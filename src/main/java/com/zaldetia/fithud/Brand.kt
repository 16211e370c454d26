package com.zaldetia.fithud

/**
 * The app's identity: name and tagline.
 */
object Brand {
    /**
     * Compile-time constants, inlined wherever they are used.
     */
    const val NAME = "SPORTSRINGS"
    const val TAGLINE = "YOUR SPORT, IN REAL TIME"
}
