// Stand-in for the Selmelix server, which is not available here: a small working replacement on
// 127.0.0.1 (a free port) with the client-mode endpoints the watch service calls. It holds a current
// call and a list of notifications that its user fills, and answers every request from that state.
package fr.selmelix.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class SelmelixServer(private val token: String) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private var call: JSONObject? = null
  private val notifications = mutableListOf<JSONObject>()
  private val declined = mutableListOf<String>()

  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/api/desktop/v1/") { exchange -> exchange.use { answer(it) } }
    server.start()
  }

  /** A call from Selmelix to the user starts ringing. */
  @Synchronized
  fun ring(id: String) {
    call = JSONObject().put("id", id).put("status", "RINGING").put("direction", "FROM_SELMELIX")
  }

  @Synchronized
  fun hangUp() {
    call = null
  }

  @Synchronized
  fun addNotification(id: String, title: String, message: String, readAt: String? = null) {
    notifications.add(
      JSONObject().put("id", id).put("title", title).put("message", message).put("readAt", readAt ?: JSONObject.NULL)
    )
  }

  /** The ids of the calls the client declined, in order. */
  @Synchronized
  fun declinedCalls(): List<String> = declined.toList()

  @Synchronized
  private fun answer(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val method = exchange.requestMethod
    val (code, body) = when {
      exchange.requestHeaders.getFirst("authorization") != "Bearer $token" ->
        401 to JSONObject().put("error", "unauthorized")
      method == "GET" && path == CALLS -> 200 to JSONObject().put("call", call ?: JSONObject.NULL)
      method == "GET" && path == "/api/desktop/v1/notifications" ->
        200 to JSONObject().put("notifications", JSONArray(notifications))
      method == "POST" && path.startsWith("$CALLS/") -> decline(path.removePrefix("$CALLS/"), exchange)
      else -> 404 to JSONObject().put("error", "not found")
    }
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.set("content-type", "application/json")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun decline(id: String, exchange: HttpExchange): Pair<Int, JSONObject> {
    val action = JSONObject(exchange.requestBody.readBytes().decodeToString()).optString("action")
    if (action != "decline") return 400 to JSONObject().put("error", "unknown action")
    declined.add(id)
    if (call?.optString("id") == id) call?.put("status", "DECLINED")
    return 200 to JSONObject().put("call", call ?: JSONObject.NULL)
  }

  override fun close() = server.stop(0)

  private companion object {
    const val CALLS = "/api/desktop/v1/client/calls"
  }
}
