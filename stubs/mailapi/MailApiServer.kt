// Stand-in for the mail API server: a small HTTP server on 127.0.0.1 that stores what the app
// sends (messages, drafts, money transaction cancels), answers VK bind checks from the bindings it
// was given, and lists them back at GET of the same path.
package mailapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class MailApiServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val stored = mutableMapOf<String, MutableList<JSONObject>>()
    private val bindings = mutableMapOf<String, Pair<String, String>>()

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    @Synchronized
    fun list(path: String): List<JSONObject> = stored[path].orEmpty().toList()

    @Synchronized
    fun bindVk(login: String, vkId: String, vkToken: String) {
        bindings[login] = vkId to vkToken
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val answer = when {
            path == "/vk/bind" -> {
                val login = exchange.requestURI.rawQuery.split('&').map { it.split('=', limit = 2) }
                    .first { it[0] == "login" }[1].let { URLDecoder.decode(it, "UTF-8") }
                bindings[login]?.let { JSONObject().put("linked", true).put("vk_id", it.first).put("vk_token", it.second) }
                    ?: JSONObject().put("linked", false)
            }
            exchange.requestMethod == "POST" -> {
                stored.getOrPut(path) { mutableListOf() }.add(JSONObject(exchange.requestBody.reader().readText()))
                JSONObject().put("ok", true)
            }
            else -> JSONObject().put("items", JSONArray(list(path)))
        }
        val bytes = answer.toString().toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
