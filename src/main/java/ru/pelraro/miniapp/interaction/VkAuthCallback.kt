/*
 * Turns the result of checking whether the mail account is bound to a VK account into an auth
 * status on the interactor. Depending on the result, it also sends the mini-app listener a success
 * or an error notification.
 */
package ru.pelraro.miniapp.interaction

import com.vk.auth.main.VkClientAuthLib
import ru.pelraro.credentialsexchanger.core.CheckBindListener
import ru.pelraro.march.concurrent.launchCoroutine
import ru.pelraro.miniapp.repo.BindInfo

class VkAuthCallback(
    private val interactor: VkAuthInteractor
) : CheckBindListener {

    override fun onAccountNotLinked() {
        interactor.authStatus().value = VkAuthInteractor.AuthStatus.UNAUTHORIZED
        interactor.getMiniappListener().miniappCheckBindSuccess()
    }

    /**
     * The binding info, built from the current mail login and the VK credentials, goes to the
     * interactor in a coroutine, so the status update below does not wait for it.
     */
    override fun onAccountLinked(vkToken: String, vkId: String) {
        val login = interactor.getMailLogin()
        val bindInfo = BindInfo(login, vkId, vkToken)
        launchCoroutine {
            interactor.onAccountLinked(bindInfo)
        }
        // A linked account counts as AUTHORIZED only when the VK auth library reports a logged-in
        // session; otherwise the listener gets no success call.
        if (VkClientAuthLib.isLoggedIn()) {
            interactor.authStatus().value = VkAuthInteractor.AuthStatus.AUTHORIZED
            interactor.getMiniappListener().miniappCheckBindSuccess()
        } else {
            interactor.authStatus().value = VkAuthInteractor.AuthStatus.UNAUTHORIZED
        }
    }

    override fun onFail() {
        interactor.authStatus().value = VkAuthInteractor.AuthStatus.DENIED
        interactor.getMiniappListener().miniappCheckBindError()
    }
}
