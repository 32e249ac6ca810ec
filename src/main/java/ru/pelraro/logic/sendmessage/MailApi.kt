/*
 * Sends blocking JSON requests to the mail API: get appends query parameters, post sends a JSON
 * body, and both go through request. The base URL is read from the 'settings' preferences on each
 * call. A status of 400 or more throws IOException; any other response body is parsed as one JSON
 * object.
 */
package ru.pelraro.logic.sendmessage

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The mail API at the base URL that the settings give ("api_base_url"). */
object MailApi {
    fun baseUrl(context: Context): String =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("api_base_url", "https://api.mail.example")!!

    fun get(context: Context, path: String, vararg query: Pair<String, String>): JSONObject {
        // appendQueryParameter encodes each pair: path '/x' with ('q', 'a b') ends in
        // '/x?q=a%20b'.
        val url = Uri.parse(baseUrl(context) + path).buildUpon().apply { query.forEach { appendQueryParameter(it.first, it.second) } }
        return request(URL(url.build().toString()), null)
    }

    fun post(context: Context, path: String, body: JSONObject) = request(URL(baseUrl(context) + path), body)

    private fun request(url: URL, body: JSONObject?): JSONObject {
        // This network I/O blocks the thread, and on the main thread Android throws
        // NetworkOnMainThreadException.
        val connection = url.openConnection() as HttpURLConnection
        try {
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            if (connection.responseCode >= 400) throw IOException("${connection.responseCode} from $url")
            return JSONObject(connection.inputStream.reader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
