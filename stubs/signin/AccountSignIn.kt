// Stand-in for sign-in (not rebuilt): it signs an account in by writing it, with its aliases,
// transport type and folder grants, into the app's account store and making it current.
package signin

import android.content.Context

object AccountSignIn {
    fun signIn(context: Context, login: String, aliases: List<String> = emptyList(), grants: List<String> = emptyList(), transport: String = "HTTP") {
        val prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE)
        val logins = (prefs.getString("logins", "")!!.split(',').filter { it.isNotEmpty() } + login).distinct()
        prefs.edit()
            .putString("logins", logins.joinToString(","))
            .putString("$login:aliases", aliases.joinToString(","))
            .putString("$login:grants", grants.joinToString(","))
            .putString("$login:transport", transport)
            .putString("current", login)
            .commit()
    }
}
