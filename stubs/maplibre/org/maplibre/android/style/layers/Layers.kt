// Stand-in for MapLibre's native Android map renderer: style layers and the values of their
// properties, kept as plain values.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/**
 * Each layer stores the property values it is given in a name-keyed map and draws nothing, unlike
 * MapLibre, whose setters apply them to a native layer.
 */
class PropertyValue<T>(val name: String, val value: T)

/** A layer drawing the source [sourceId]; it keeps its properties by name. */
open class Layer(val id: String, val sourceId: String) {
    val properties = LinkedHashMap<String, Any?>()

    fun setProperties(vararg values: PropertyValue<*>) { values.forEach { properties[it.name] = it.value } }

    /**
     * Returns the base Layer type, whereas MapLibre's LineLayer, CircleLayer and SymbolLayer
     * return their own type here.
     */
    fun withProperties(vararg values: PropertyValue<*>): Layer = apply { setProperties(*values) }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

object PropertyFactory {
    fun circleColor(v: String) = PropertyValue("circle-color", v)
    fun circleOpacity(v: Float) = PropertyValue("circle-opacity", v)
    fun circlePitchAlignment(v: String) = PropertyValue("circle-pitch-alignment", v)
    fun circleRadius(v: Float) = PropertyValue("circle-radius", v)
    fun circleStrokeColor(v: String) = PropertyValue("circle-stroke-color", v)
    fun circleStrokeOpacity(v: Float) = PropertyValue("circle-stroke-opacity", v)
    fun circleStrokeWidth(v: Float) = PropertyValue("circle-stroke-width", v)
    fun lineCap(v: String) = PropertyValue("line-cap", v)
    fun lineColor(v: String) = PropertyValue("line-color", v)
    fun lineJoin(v: String) = PropertyValue("line-join", v)
    fun lineOpacity(v: Float) = PropertyValue("line-opacity", v)
    fun lineWidth(v: Float) = PropertyValue("line-width", v)
    fun textAllowOverlap(v: Boolean) = PropertyValue("text-allow-overlap", v)
    fun textAnchor(v: String) = PropertyValue("text-anchor", v)
    fun textColor(v: String) = PropertyValue("text-color", v)
    fun textField(v: Expression) = PropertyValue("text-field", v)
    fun textFont(v: Array<String>) = PropertyValue("text-font", v)
    fun textHaloColor(v: String) = PropertyValue("text-halo-color", v)
    fun textHaloWidth(v: Float) = PropertyValue("text-halo-width", v)
    fun textOffset(v: Array<Float>) = PropertyValue("text-offset", v)
    fun textSize(v: Float) = PropertyValue("text-size", v)
}
