// Stand-in for MapLibre's native Android map renderer: style expressions as plain values.
package org.maplibre.android.style.expressions

class Expression private constructor(val operator: String, vararg val arguments: Any) {
    companion object {
        /** The feature property [key]. */
        fun get(key: String) = Expression("get", key)
    }
}
