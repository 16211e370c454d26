package com.zaldetia.fithud

import android.content.Intent

/** Hook for substituting a preview HudState; never supplies one. */
object PreviewHook {
    /**
     * Always returns null, whatever the intent holds.
     */
    fun state(intent: Intent): HudState? = null
}
