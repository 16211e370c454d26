/*
 * Immutable latitude/longitude pair in doubles, compared by value as a data class.
 */
package com.zaldetia.fithud

data class GpsPoint(val lat: Double, val lon: Double)
