// Stand-in for MapLibre's native Android map renderer (not loadable on the JVM): the members
// that the app calls, doing their work in plain Kotlin. It draws no map and fetches no tile.
package org.maplibre.android

import android.content.Context

/** The SDK's process-wide entry point; it holds the application context. */
class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
