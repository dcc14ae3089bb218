/*
 * Stellwerk stand-in. The model railway's interlocking server commands the layout's hardware and
 * is not rebuilt here: this is a plain replacement that speaks the app's wire protocol (one JSON
 * object per WebSocket text frame, as the app's Protocol.kt builds them and its DriverClient reads
 * them) so that every job of the app can run.
 * It keeps three locos and a short route per loco, changes that state on each command and sends
 * the changed trains or route back, and refuses what the state forbids with a "result".
 * Operator lines on standard input cause the server-side events (see the README; any other line
 * lists them).
 *
 * Start: StellwerkStub PORT PIN
 */
package at.jalnelio.driver.stub

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

/**
 * Serves a WebSocket endpoint that answers the app's JSON frames from three in-memory locos and,
 * per connection, a Session attachment holding login, selected loco and view horizon. onMessage
 * prints and records every frame, checks the PIN on login, then passes commands to select, turnout
 * or drive, which change a Train and send either the route, the released trains to all logged-in
 * connections, or a refusing "result". A 200 ms timer moves each loco's speed toward its target or
 * by its level. Operator lines from standard input withdraw, release or hand over locos and log
 * sessions out; onMessage, tick and operator all lock this object.
 */
class StellwerkStub(port: Int, private val pin: String) : WebSocketServer(InetSocketAddress(port)) {

    private class Fn(val number: Int, val label: String, val momentary: Boolean)

    private class Train(
        val no: Int, val name: String, val dcc: String, val max: Int, val loco: String,
        var canUncouple: Boolean, val functions: List<Fn>, val hasPosition: Boolean,
    ) {
        var speed = 0; var target = 0; var level = 0; var mode = "TARGET_SPEED"; var state = "STOPPED"
        var forward = true; var coupling = false; var external = false; var released = true
        var mask = 0; var diverging = false
    }

    private class Session { var loggedIn = false; var selected: Int? = null; var horizon = 3000.0 }

    private val trains = listOf(
        Train(1, "Rangierlok", "3", 60, "V 60", false,
            listOf(Fn(0, "Licht", false), Fn(1, "Geräusch", false), Fn(2, "Horn", true)), true),
        Train(2, "Güterzug", "12", 80, "BR 290", true, emptyList(), true),
        Train(3, "Personenzug", "7", 100, "ET 4010", false, emptyList(), false),
    )
    private val timer: Timer = fixedRateTimer("stellwerk-tick", true, 200, 200) { tick() }

    /** Frames received from the app, in order; each is printed too. */
    val received = mutableListOf<String>()

    init {
        isReuseAddr = true
    }

    override fun onStart() = println("Stellwerk stand-in on port $port")
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = conn.setAttachment(Session())
    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = Unit
    override fun onError(conn: WebSocket?, ex: Exception) = println("error: ${ex.message}")

    @Synchronized
    override fun onMessage(conn: WebSocket, message: String) {
        println("< $message")
        received.add(message)
        val s = conn.getAttachment<Session>()
        val o = JSONObject(message)
        val type = o.optString("type")
        if (type == "login") {
            s.loggedIn = o.optString("pin") == pin
            conn.send(JSONObject().put("type", "loginResult").put("ok", s.loggedIn)
                .put("label", if (s.loggedIn) "Stand-in" else "")
                .put("message", if (s.loggedIn) "" else "Falscher PIN.").toString())
            if (s.loggedIn) conn.send(trainsFrame())
            return
        }
        if (!s.loggedIn) return send(conn, "error", "text", "Nicht angemeldet.")
        if (type == "view") {
            s.horizon = o.optDouble("horizonMm", s.horizon)
            return sendRoute(conn)
        }
        val t = trains.find { it.no == o.optInt("trainNo") && it.released }
            ?: return refuse(conn, "Diese Lok ist nicht freigegeben.")
        when (type) {
            "select" -> { s.selected = t.no; sendRoute(conn) }
            "turnout" -> if (o.optString("turnoutId") == "W${t.no}") {
                t.diverging = !t.diverging
                sendRoute(conn)
            } else refuse(conn, "Diese Weiche ist nicht stellbar.")
            "throttle", "reverse", "coupling", "uncouple", "function" -> drive(conn, t, type, o)
            else -> send(conn, "error", "text", "Unbekannter Befehl: $type")
        }
    }

    private fun drive(conn: WebSocket, t: Train, type: String, o: JSONObject) {
        if (t.external) return refuse(conn, "Die Lok wird extern gesteuert.")
        when (type) {
            "throttle" -> {
                t.mode = o.optString("mode")
                if (t.mode == "TARGET_SPEED") t.target = o.optInt("value").coerceIn(0, t.max)
                else t.level = o.optInt("value").coerceIn(-5, 5)
            }
            "reverse" -> if (t.speed == 0) t.forward = !t.forward
                else return refuse(conn, "Richtungswechsel nur im Stillstand.")
            "coupling" -> t.coupling = o.optBoolean("enabled")
            "uncouple" -> if (t.canUncouple && t.speed == 0) t.canUncouple = false
                else return refuse(conn, "Abkuppeln nur im Stillstand und am Zugende.")
            "function" -> {
                val bit = 1 shl o.optInt("function")
                t.mask = if (o.optBoolean("on")) t.mask or bit else t.mask and bit.inv()
            }
        }
        broadcastTrains()
    }

    /** Speed follows the throttle: toward the target, or by the level, every 200 ms. */
    @Synchronized
    private fun tick() {
        var changed = false
        for (t in trains) {
            val next = if (t.mode == "TARGET_SPEED") t.speed + (t.target - t.speed).coerceIn(-10, 10)
            else (t.speed + 2 * t.level).coerceIn(0, t.max)
            if (next == t.speed) continue
            t.state = if (next == 0) "STOPPED" else if (next < t.speed) "BRAKING" else "CRUISING"
            t.speed = next
            changed = true
        }
        if (changed) broadcastTrains()
    }

    /** One operator line: withdraw/release N, external/internal N, logout [text], error [text], status. */
    @Synchronized
    fun operator(line: String) {
        val word = line.trim().substringBefore(' ')
        val rest = line.trim().substringAfter(' ', "")
        val t = trains.find { it.no.toString() == rest }
        when {
            word == "withdraw" && t != null -> t.released = false
            word == "release" && t != null -> t.released = true
            word == "external" && t != null -> t.external = true
            word == "internal" && t != null -> t.external = false
            word == "logout" -> return sessions().forEach {
                it.getAttachment<Session>().loggedIn = false
                send(it, "loggedOut", "message", rest.ifBlank { "Vom Operator abgemeldet." })
            }
            word == "error" -> return sessions().forEach { send(it, "error", "text", rest.ifBlank { "Stellwerksfehler" }) }
            word == "status" -> return trains.forEach {
                println("Lok ${it.no} ${it.name}: ${it.speed} km/h (Ziel ${it.target}, Stufe ${it.level}, ${it.mode}), " +
                    "${if (it.forward) "vorwärts" else "rückwärts"}, F=${it.mask}, kuppeln=${it.coupling}, " +
                    "abkuppelbar=${it.canUncouple}, extern=${it.external}, frei=${it.released}")
            }
            else -> return println("? withdraw N | release N | external N | internal N | logout [text] | error [text] | status")
        }
        broadcastTrains()
    }

    private fun sessions() = connections.filter { it.getAttachment<Session>()?.loggedIn == true }

    private fun broadcastTrains() = trainsFrame().let { frame -> sessions().forEach { it.send(frame) } }

    private fun send(conn: WebSocket, type: String, key: String, value: String) =
        conn.send(JSONObject().put("type", type).put(key, value).toString())

    private fun refuse(conn: WebSocket, text: String) =
        conn.send(JSONObject().put("type", "result").put("accepted", false).put("text", text).toString())

    private fun trainsFrame(): String {
        val list = JSONArray()
        trains.filter { it.released }.forEach { t ->
            val functions = JSONArray()
            t.functions.forEach {
                functions.put(JSONObject().put("number", it.number).put("label", it.label).put("momentary", it.momentary))
            }
            list.put(JSONObject().put("trainNo", t.no).put("name", t.name).put("dccAddress", t.dcc)
                .put("speedKmh", t.speed).put("targetSpeedKmh", t.target).put("maxSpeedKmh", t.max)
                .put("state", t.state).put("couplingMode", t.coupling).put("canUncouple", t.canUncouple)
                .put("externalDrive", t.external).put("block", if (t.hasPosition) "B${t.no}0" else "")
                .put("locoName", t.loco).put("functionMask", t.mask).put("functions", functions))
        }
        return JSONObject().put("type", "trains").put("trains", list).toString()
    }

    /** The selected loco's route: its block, a facing turnout, a signal, a block without sensor, another train; cut at the horizon. */
    private fun sendRoute(conn: WebSocket) {
        val s = conn.getAttachment<Session>()
        val t = trains.find { it.no == s.selected } ?: return
        val lane = if (t.diverging) -1.0 else 0.0
        val branch = if (t.diverging) "B${t.no}2" else "B${t.no}1"
        val pieces = listOf(
            piece("B${t.no}0", "occupiedMine", "PLAIN", -400.0, 1000.0, 0.0, 0.0),
            piece("B${t.no}0", "occupiedMine", "FACING", 1000.0, 1600.0, 0.0, lane)
                .put("turnout", "W${t.no}").put("position", if (t.diverging) "DIVERGING" else "STRAIGHT")
                .put("side", -1).put("selectable", true).put("stubLane", -1.0 - lane)
                .put("stubBlock", if (t.diverging) "B${t.no}1" else "B${t.no}2"),
            piece(branch, "reservedMine", "PLAIN", 1600.0, 4000.0, lane, lane)
                .put("signal", if (t.diverging) "YELLOW" else "GREEN"),
            piece("B${t.no}3", "free", "TRAILING", 4000.0, 9000.0, lane, 0.0).put("noSensor", true)
                .put("turnout", "W${t.no}b").put("position", if (t.diverging) "DIVERGING" else "STRAIGHT"),
            piece("B${t.no}4", "occupiedOther", "PLAIN", 9000.0, 15000.0, 0.0, 0.0).put("signal", "RED"),
        ).filter { it.getDouble("startMm") < s.horizon }
        pieces.last().put("endMm", minOf(pieces.last().getDouble("endMm"), s.horizon))
        val others = JSONArray()
        if (12000.0 <= s.horizon) others.put(JSONObject().put("trainNo", t.no % 3 + 1).put("distanceMm", 12000.0).put("lane", 0.0))
        conn.send(JSONObject().put("type", "route").put("trainNo", t.no).put("horizonMm", s.horizon)
            .put("hasPosition", t.hasPosition).put("openEnd", 15000.0 <= s.horizon)
            .put("pieces", JSONArray(pieces)).put("trains", others).toString())
    }

    private fun piece(block: String, color: String, kind: String, start: Double, end: Double, before: Double, after: Double) =
        JSONObject().put("block", block).put("color", color).put("kind", kind).put("startMm", start)
            .put("endMm", end).put("laneBefore", before).put("laneAfter", after)

    override fun stop(timeout: Int) {
        timer.cancel()
        super.stop(timeout)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = StellwerkStub(args[0].toInt(), args[1])
            stub.start()
            generateSequence(::readLine).forEach(stub::operator)
            stub.stop(1000)
        }
    }
}
