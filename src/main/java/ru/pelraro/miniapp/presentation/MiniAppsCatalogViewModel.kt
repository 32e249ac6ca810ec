/*
 * Drives the mini-apps catalog screen. Initialization starts authorization with the given string,
 * and each auth status the interactor reports is mapped to a view state, an error, or closing the
 * screen, with analytics for authorization and cancellation. The auth interactor is released when
 * the view model is cleared.
 */
package ru.pelraro.miniapp.presentation

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import ru.pelraro.march.viewmodel.ViewModel
import ru.pelraro.march.viewmodel.ViewModelWithData
import ru.pelraro.miniapp.MiniappAnalytics
import ru.pelraro.miniapp.R
import ru.pelraro.miniapp.interaction.VkAuthInteractor
import ru.pelraro.util.log.Log

@HiltViewModel
class MiniAppsCatalogViewModel @Inject constructor(
    private val vkAuthInteractor: VkAuthInteractor,
    private val analytics: MiniappAnalytics
) : ViewModelWithData<MiniAppsCatalogViewModel.View, String>() {

    /**
     * Set once UNAUTHORIZED is seen, so a later AUTHORIZED is reported as the user authorizing.
     * Example: UNAUTHORIZED then AUTHORIZED sends the event, while AUTHORIZED straight away sends
     * nothing.
     */
    private var authRequested = false

    interface View : VkMiniappsAuthView {
        fun showAuthorizedState()
    }

    override fun onAttached(consumer: ViewModel.FlowConsumer<View>) {
        consumer.observe(vkAuthInteractor.authStatus()) { status ->
            when (status) {
                VkAuthInteractor.AuthStatus.GETTING -> {
                    log.d("MiniappViewModel", "onGettingAuth")
                }
                VkAuthInteractor.AuthStatus.AUTHORIZED -> {
                    log.d("MiniappViewModel", "onAuthorized")
                    showAuthorizedState()
                    if (authRequested) {
                        analytics.miniAppsCatalogUserAuthorizeInVkConnect()
                    }
                }
                VkAuthInteractor.AuthStatus.UNAUTHORIZED -> {
                    log.d("MiniappViewModel", "onUnauthorized")
                    showUnauthorizedState()
                    authRequested = true
                }
                VkAuthInteractor.AuthStatus.DENIED -> {
                    log.d("MiniappViewModel", "onDeniedAuth")
                    // Denial shows an error and closes the screen without sending an analytics
                    // event.
                    showError(R.string.auth_error)
                    close()
                }
                VkAuthInteractor.AuthStatus.CANCELED -> {
                    log.d("MiniappViewModel", "onCanceledAuth")
                    // Cancellation closes the screen first and then records the cancel event.
                    close()
                    analytics.miniAppsCatalogCancelledAuth()
                }
            }
        }
    }

    override fun onInitialized(data: String) {
        // Runs inside launch, so onInitialized returns at once; the outcome reaches the screen
        // only through the status observed in onAttached.
        launch {
            vkAuthInteractor.authorize(data)
        }
    }

    override fun onCleared() {
        vkAuthInteractor.release()
    }

    companion object {
        private val log = Log.getLog(MiniAppsCatalogViewModel::class.java)
    }
}
