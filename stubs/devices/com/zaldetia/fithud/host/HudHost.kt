// The runner that starts the app as its users run it (README): MainActivity under Robolectric,
// fed the lines of the file named by -Dhud.script, with intent extras from -Dhud.extras
// (name=value,...). It only plays host and devices (Host, Watch, IphoneRelay).
package com.zaldetia.fithud.host

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h860dp-mdpi")
class HudHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val script = File(System.getProperty("hud.script") ?: error("name the run file with -Dhud.script=FILE"))
        val extras = System.getProperty("hud.extras").orEmpty().split(',').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val host = Host(compose).start(extras)
        script.readLines().forEach { host.line(it) }
    }
}
