package at.jalnelio.driver

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * WebSocket-Verbindung zum Stellwerk: ein JSON-Objekt je Textframe. Eingehende Frames werden
 * nach "type" an den [Listener] verteilt, immer auf dem Main-Thread.
 */
class DriverClient(private val listener: Listener) {

    interface Listener {
        fun onLoginResult(ok: Boolean, label: String, message: String)
        fun onTrains(trains: List<DriverTrain>)
        fun onRoute(route: RouteData)
        fun onResult(accepted: Boolean, text: String)
        fun onLoggedOut(message: String)
        fun onError(text: String)
        fun onClosed(reason: String)
    }

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var socket: WebSocket? = null
    @Volatile private var open = false
    @Volatile private var closed = false

    /** Öffnet ws://host:port/ und meldet sich, sobald der Socket offen ist, mit dem PIN an. */
    fun connect(host: String, port: Int, pin: String) {
        // A host that makes no URL is answered like a failed connection.
        val request = try {
            Request.Builder().url("ws://$host:$port/").build()
        } catch (e: IllegalArgumentException) {
            return post { listener.onClosed(e.message ?: host) }
        }
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                open = true
                webSocket.send(Protocol.login(pin))
            }

            // Parsed on the socket's thread: a frame that does not parse fails the socket, which
            // the listener hears as onClosed.
            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = JSONObject(text)
                when (o.optString("type")) {
                    "loginResult" -> post { listener.onLoginResult(o.optBoolean("ok"), o.optString("label"), o.optString("message")) }
                    "trains" -> Protocol.parseTrains(o.optJSONArray("trains") ?: JSONArray()).let { post { listener.onTrains(it) } }
                    "route" -> Protocol.parseRoute(o).let { post { listener.onRoute(it) } }
                    "result" -> post { listener.onResult(o.optBoolean("accepted"), o.optString("text")) }
                    "loggedOut" -> post { listener.onLoggedOut(o.optString("message")) }
                    "error" -> post { listener.onError(o.optString("text")) }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                open = false
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                open = false
                post { listener.onClosed(reason.ifBlank { "Server hat die Verbindung beendet" }) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                open = false
                post { listener.onClosed(t.message ?: t.javaClass.simpleName) }
            }
        })
    }

    /** Stellt einen Frame in die Warteschlange; false, wenn kein Socket offen ist. */
    fun send(json: String): Boolean = open && !closed && socket?.send(json) == true

    /** Beendet den Socket; danach hört der Listener nichts mehr von diesem Client. */
    fun close() {
        closed = true
        open = false
        socket?.close(1000, null)
    }

    private fun post(call: () -> Unit) {
        main.post { if (!closed) call() }
    }

    private companion object {
        val http = OkHttpClient()
    }
}
