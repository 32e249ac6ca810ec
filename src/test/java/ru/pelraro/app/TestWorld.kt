/*
 * Sets up each test's surroundings. start creates a new mail API server, points the settings'
 * api_base_url at it, writes any extra settings and signs the fixed account in. idle runs whatever
 * work is queued on the main looper.
 */
package ru.pelraro.app

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import mailapi.MailApiServer
import org.robolectric.Shadows.shadowOf
import signin.AccountSignIn

/** The app's surroundings for a run: the mail API stand-in, a signed-in account and settings. */
object TestWorld {
    const val LOGIN = "user@mail.example"

    val app: Context get() = ApplicationProvider.getApplicationContext()

    fun start(vararg settings: Pair<String, Any>): MailApiServer {
        val server = MailApiServer()
        val editor = app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("api_base_url", server.url)
        // Booleans, Ints and Longs keep their type; any other value is stored as its toString
        // text.
        settings.forEach { (key, value) ->
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                else -> editor.putString(key, value.toString())
            }
        }
        // commit writes synchronously, so the settings are on disk before the sign-in and before
        // any screen reads them.
        editor.commit()
        AccountSignIn.signIn(app, LOGIN)
        return server
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
