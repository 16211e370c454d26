/*
 * Publishes the current wall-clock time to the produce-state scope every two seconds, until
 * cancelled.
 */
package com.zaldetia.fithud

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

internal suspend fun tickClock(scope: ProduceStateScope<Long>) {
    while (true) {
        // The first update comes after this delay, so the scope's initial value shows until then.
        delay(2_000)
        scope.value = System.currentTimeMillis()
    }
}
