/*
 * Saves and reads a login's mini app binding as two keys in the 'vk_bind' preferences:
 * '<login>:vk_id' and '<login>:vk_token'.
 */
package ru.pelraro.miniapp.repo

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class BindInfo(val login: String, val vkId: String, val vkToken: String)

/** Keeps the VK binding of each linked mail login. */
class BindInfoRepository @Inject constructor(@ApplicationContext private val context: Context) {
    private val prefs get() = context.getSharedPreferences("vk_bind", Context.MODE_PRIVATE)

    fun save(info: BindInfo) {
        prefs.edit().putString("${info.login}:vk_id", info.vkId).putString("${info.login}:vk_token", info.vkToken).apply()
    }

    fun get(login: String): BindInfo? {
        val vkId = prefs.getString("$login:vk_id", null) ?: return null
        // save writes both keys together; a stored id without a token makes this throw.
        return BindInfo(login, vkId, prefs.getString("$login:vk_token", null)!!)
    }
}
