/*
 * Publishes whether the Marusia section should be shown, recomputing it from a feature flag and a
 * dual-mode setting when the interactor attaches and again on every mailbox context change
 * reported by the data manager. onAttach computes the state once before registering as a context
 * listener, and onDetach unregisters before the base detach runs. Outside refresh requests are
 * turned into events on a separate channel that this class only emits and never consumes.
 */
package ru.pelraro.marusia

import ru.pelraro.logic.content.DataManager
import ru.pelraro.logic.content.MailFeature
import ru.pelraro.logic.content.MailboxContext
import ru.pelraro.logic.portal.DualModeService
import ru.pelraro.march.channel.DataChannel
import ru.pelraro.march.interactor.Interactor
import ru.pelraro.portal.PortalManager

class MarusiaInteractorImpl(
    private val dataManager: DataManager,
    private val portalManager: PortalManager
) : Interactor(), MarusiaInteractor, DataManager.ContextChangedListener {

    private val enabledChannel = createStateChannel<Boolean>()
    private val refreshChannel = createEventChannel<Unit>()
    private val updateChannel = createEventChannel<Unit>()
    private val sectionStateChannel = createStateChannel<MarusiaInteractor.SectionState>()

    override fun enabledState(): DataChannel<Boolean> = enabledChannel

    override fun refreshEvents(): DataChannel<Unit> = refreshChannel

    override fun updateEvents(): DataChannel<Unit> = updateChannel

    override fun sectionState(): DataChannel<MarusiaInteractor.SectionState> = sectionStateChannel

    /**
     * The context argument is ignored, including null: the state is always recomputed from the
     * current flags.
     */
    override fun onContextChanged(context: MailboxContext?) {
        updateSectionState()
    }

    override fun onAttach() {
        super.onAttach()
        // Computed before registering, so the section state has a value even if no context change
        // ever arrives.
        updateSectionState()
        dataManager.addContextChangedListener(this)
    }

    override fun onDetach() {
        // Unregistering before the base detach stops later context changes from posting to this
        // interactor's channels.
        dataManager.removeContextChangedListener(this)
        super.onDetach()
    }

    private fun emitRefresh() {
        refreshEvents().post(Unit)
    }

    override fun requestRefresh() {
        emitRefresh()
    }

    /**
     * Every call posts a value, even when it equals the previous one.
     */
    private fun updateSectionState() {
        if (isMarusiaAvailable()) {
            sectionState().post(MarusiaInteractor.SectionState.ShowSection)
        } else {
            sectionState().post(MarusiaInteractor.SectionState.HideSection)
        }
    }

    // Marusia needs both the feature flag and the dual-mode service to be enabled.
    private fun isMarusiaAvailable(): Boolean {
        // Because && short-circuits, the dual-mode manager is not queried when the feature flag is
        // off.
        return dataManager.getFeatureChecker().isEnabled(MailFeature.MARUSIA, dataManager.getApplicationContext()) &&
                portalManager.getDualModeManager().isEnabled(DualModeService.MARUSIA)
    }
}
