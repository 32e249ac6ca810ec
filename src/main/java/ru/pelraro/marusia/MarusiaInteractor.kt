/*
 * Contract exposing channels for the Marusia section's enabled flag, refresh and update signals
 * and show-or-hide state, plus requestRefresh.
 */
package ru.pelraro.marusia

import ru.pelraro.march.channel.DataChannel

interface MarusiaInteractor {
    fun enabledState(): DataChannel<Boolean>

    fun refreshEvents(): DataChannel<Unit>

    fun updateEvents(): DataChannel<Unit>

    fun sectionState(): DataChannel<SectionState>

    fun requestRefresh()

    sealed class SectionState {
        object ShowSection : SectionState()
        object HideSection : SectionState()
    }
}
