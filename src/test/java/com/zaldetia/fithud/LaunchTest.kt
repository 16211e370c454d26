/*
 * Checks that the package's launcher intent starts MainActivity and that its first screen shows
 * the tagline.
 */
package com.zaldetia.fithud

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launcherIntentStartsMainActivityWithItsSplash() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The !! fails the test at once if the package has no launcher intent.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            compose.onNodeWithText(ctx.getString(R.string.tagline)).assertExists()
        }
    }
}
