/*
 * Defines the contracts and implementations for mini app authorization and mini app loading.
 * VkAuthInteractorImpl posts GETTING to its state channel, then runs the bind check for the
 * current mail login on the IO dispatcher. It hands the exchanger a callback built around itself,
 * and its own MiniappListener methods only log. VkMiniappInteractorImpl turns its init data into
 * display data on a state channel, which replays to later observers, and sends failures to an
 * event channel.
 */
package ru.pelraro.miniapp.interaction

import com.vk.superapp.api.dto.app.WebApiApplication
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.pelraro.credentialsexchanger.core.CredentialsExchanger
import ru.pelraro.logic.content.DataManager
import ru.pelraro.march.channel.DataChannel
import ru.pelraro.march.interactor.Interactor
import ru.pelraro.miniapp.repo.BindInfo
import ru.pelraro.miniapp.repo.BindInfoRepository
import ru.pelraro.util.log.Log

interface VkAuthInteractor {
    enum class AuthStatus { GETTING, AUTHORIZED, UNAUTHORIZED, DENIED, CANCELED }

    interface MiniappListener {
        fun miniappCheckBindSuccess()
        fun miniappCheckBindError()
    }

    fun authStatus(): DataChannel<AuthStatus>
    fun getMiniappListener(): MiniappListener
    fun getMailLogin(): String
    suspend fun onAccountLinked(info: BindInfo)
    suspend fun authorize(data: String)
    fun release()
}

class VkAuthInteractorImpl @Inject constructor(
    private val dataManager: DataManager,
    private val exchanger: CredentialsExchanger,
    private val bindInfoRepository: BindInfoRepository
) : Interactor(), VkAuthInteractor, VkAuthInteractor.MiniappListener {
    private val authStatus = createStateChannel<VkAuthInteractor.AuthStatus>()

    override fun authStatus() = authStatus

    override fun getMiniappListener(): VkAuthInteractor.MiniappListener = this

    override fun getMailLogin() = dataManager.getMailboxContext().getProfile().login

    /**
     * The repository write is asynchronous, so this returns before the data reaches disk.
     */
    override suspend fun onAccountLinked(info: BindInfo) = bindInfoRepository.save(info)

    override suspend fun authorize(data: String) {
        // Posted on the caller's dispatcher before the switch, so observers see GETTING while the
        // check runs.
        authStatus.post(VkAuthInteractor.AuthStatus.GETTING)
        val login = getMailLogin()
        withContext(Dispatchers.IO) { exchanger.checkBind(login, VkAuthCallback(this@VkAuthInteractorImpl)) }
    }

    /** Nothing is held between checks. */
    override fun release() {}

    override fun miniappCheckBindSuccess() = log.d("bind check succeeded")

    override fun miniappCheckBindError() = log.d("bind check failed")

    private companion object {
        val log = Log.getLog(VkAuthInteractorImpl::class.java)
    }
}

interface VkMiniappInteractor {
    sealed class DisplayData {
        class App(val app: WebApiApplication, val url: String) : DisplayData()
        class Url(val url: String) : DisplayData()
    }

    fun loadApp()
    fun displayData(): DataChannel<DisplayData?>
    fun errorChannel(): DataChannel<Throwable>
    fun release()
}

/** Loads the mini app that the screen's init data names: a plain URL, or a mini app's id. */
class VkMiniappInteractorImpl(private val initData: String) : Interactor(), VkMiniappInteractor {
    private val displayData = createStateChannel<VkMiniappInteractor.DisplayData?>()
    private val errors = createEventChannel<Throwable>()

    override fun loadApp() {
        try {
            displayData.post(
                if (initData.startsWith("http")) VkMiniappInteractor.DisplayData.Url(initData)
                else WebApiApplication.get(initData.toLong()).let { VkMiniappInteractor.DisplayData.App(it, it.webViewUrl) }
            )
        } catch (e: Exception) {
            // Errors go to an event channel, so one raised before any observer is kept and handed
            // to the first that subscribes.
            errors.post(e)
        }
    }

    override fun displayData() = displayData

    override fun errorChannel() = errors

    override fun release() {}
}
