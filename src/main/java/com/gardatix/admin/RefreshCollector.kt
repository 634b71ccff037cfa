/*
 * A flow collector that turns every lifecycle emission into a write to a shared Compose int state,
 * whatever the state is.
 */
package com.gardatix.admin

import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.FlowCollector

// Bumps the refresh counter for every emitted lifecycle state.
class RefreshCollector(
    private val refresh: MutableIntState,
) : FlowCollector<Lifecycle.State> {
    override suspend fun emit(value: Lifecycle.State) {
        refresh.intValue++
    }
}
