/*
 * Asks the mail API whether a login is linked to a VK account and reports the answer to a
 * listener. The request runs on the caller's thread. Only the request is inside the try, so a
 * failure while the answer is being read is not turned into onFail.
 */
package ru.pelraro.credentialsexchanger.core

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import ru.pelraro.logic.sendmessage.MailApi

interface CheckBindListener {
    fun onAccountNotLinked()
    fun onAccountLinked(vkToken: String, vkId: String)
    fun onFail()
}

/** Asks the mail API whether a mail login is bound to a VK account. */
class CredentialsExchanger @Inject constructor(@ApplicationContext private val context: Context) {
    fun checkBind(login: String, listener: CheckBindListener) {
        val answer = try {
            MailApi.get(context, "/vk/bind", "login" to login)
        } catch (e: Exception) {
            // Any exception from the request ends the check here with onFail.
            listener.onFail()
            return
        }
        // linked is read with optBoolean, so a missing flag means not linked; vk_token and vk_id
        // are read with getString only when it is true.
        if (answer.optBoolean("linked")) {
            listener.onAccountLinked(answer.getString("vk_token"), answer.getString("vk_id"))
        } else {
            listener.onAccountNotLinked()
        }
    }
}
