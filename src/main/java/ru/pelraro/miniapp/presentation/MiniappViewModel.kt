/*
 * Opens a single mini app. It authorizes with the given string, asks for the app to be loaded once
 * authorized, and then shows either an app or a plain URL from the mini-app interactor's display
 * data. Three streams are observed: auth status, display data and errors, and an error, a denial
 * or a cancellation closes the screen. Both interactors are released when the view model is
 * cleared.
 */
package ru.pelraro.miniapp.presentation

import com.vk.superapp.api.dto.app.WebApiApplication
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import ru.pelraro.march.viewmodel.ViewModel
import ru.pelraro.march.viewmodel.ViewModelWithData
import ru.pelraro.miniapp.MiniappAnalytics
import ru.pelraro.miniapp.R
import ru.pelraro.miniapp.interaction.VkAuthInteractor
import ru.pelraro.miniapp.interaction.VkMiniappInteractor
import ru.pelraro.util.log.Log

@HiltViewModel
class MiniappViewModel @Inject constructor(
    private val vkAuthInteractor: VkAuthInteractor,
    private val vkMiniappInteractor: VkMiniappInteractor,
    private val analytics: MiniappAnalytics
) : ViewModelWithData<MiniappViewModel.View, String>() {

    interface View : VkMiniappsAuthView {
        fun showApp(app: WebApiApplication, url: String)
        fun showUrl(url: String)
    }

    override fun onAttached(consumer: ViewModel.FlowConsumer<View>) {
        consumer.observe(vkAuthInteractor.authStatus()) { status ->
            when (status) {
                VkAuthInteractor.AuthStatus.GETTING -> {
                    log.d("MiniappViewModel", "onGettingAuth")
                }
                VkAuthInteractor.AuthStatus.AUTHORIZED -> {
                    log.d("MiniappViewModel", "onAuthorized")
                    // Loading is only started here; its result comes back through displayData,
                    // observed below.
                    vkMiniappInteractor.loadApp()
                }
                VkAuthInteractor.AuthStatus.UNAUTHORIZED -> {
                    log.d("MiniappViewModel", "onUnauthorized")
                    // Unlike the catalog screen, no flag is kept here, so a later authorization
                    // sends no analytics event.
                    showUnauthorizedState()
                }
                VkAuthInteractor.AuthStatus.DENIED -> {
                    log.d("MiniappViewModel", "onDeniedAuth")
                    showError(R.string.auth_error)
                    close()
                }
                VkAuthInteractor.AuthStatus.CANCELED -> {
                    log.d("MiniappViewModel", "onCanceledAuth")
                    close()
                }
            }
        }
        // Null display data is skipped, so progress stays visible until a non-null value arrives.
        consumer.observe(vkMiniappInteractor.displayData()) { displayData ->
            displayData?.let {
                hideProgress()
                when (it) {
                    is VkMiniappInteractor.DisplayData.App -> {
                        showApp(it.app, it.url)
                    }
                    is VkMiniappInteractor.DisplayData.Url -> {
                        showUrl(it.url)
                    }
                }
                // Recorded once per non-null display data, for both the app case and the URL case.
                analytics.miniappShown()
            }
        }
        // Any error value closes the screen, and its payload is ignored.
        consumer.observe(vkMiniappInteractor.errorChannel()) {
            close()
        }
    }

    override fun onInitialized(data: String) {
        launch {
            vkAuthInteractor.authorize(data)
        }
    }

    /**
     * Releases both interactors, because this screen uses the mini-app interactor as well as the
     * auth one.
     */
    override fun onCleared() {
        vkAuthInteractor.release()
        vkMiniappInteractor.release()
    }

    companion object {
        private val log = Log.getLog(MiniappViewModel::class.java)
    }
}
