package com.zaldetia.fithud

/**
 * Vector map layers around [lat]/[lon]: water, parks, roads and buildings.
 * [roadMajor] runs parallel to [roads]; [bldH], [bldMin], [bldCx] and [bldCy]
 * run parallel to [bld].
 */
class MapScene(
    val lat: Double,
    val lon: Double,
    val water: List<FloatArray>,
    val parks: List<FloatArray>,
    val roads: List<FloatArray>,
    val roadMajor: BooleanArray,
    val bld: List<FloatArray>,
    val bldH: FloatArray,
    val bldMin: FloatArray,
    val bldCx: FloatArray,
    val bldCy: FloatArray,
) {
}
