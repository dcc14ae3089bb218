/*
 * Holds the driver app's screen state in a StateFlow, turns user input into server commands and
 * folds DriverClient listener callbacks back into that state. connect validates the login fields,
 * saves host and port, and opens a client; the callbacks then move the phase from CONNECTING to
 * DRIVING, or back to LOGIN through backToLogin. Every command goes through send, and a failed
 * send is handled like a closed connection. Slider and pinch input update the state at once but
 * reach the server at most every 150 ms or 100 ms, tracked by two timestamps; releasing the slider
 * or ending a pinch sends the final value. Driving commands only target controllableNo, the
 * selected train when it is not driven externally.
 */
package at.jalnelio.driver

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.roundToInt

/** Voreingestellte Blickweite in mm. */
const val DEFAULT_HORIZON_MM = 3_000f

/**
 * Bounds for both zoom paths, for example 3000 mm times 0.2 gives 600, which is raised to 800.
 */
const val MIN_HORIZON_MM = 800f
const val MAX_HORIZON_MM = 20_000f

/**
 * Zustand der Fahrer-App als StateFlow. Werte des Schiebereglers werden gedrosselt gesendet,
 * diskrete Befehle sofort.
 */
class DriverViewModel(app: Application) : AndroidViewModel(app), DriverClient.Listener {
    /**
     * Keeps host, port and the rotate flag across launches; the PIN is never written here.
     */
    private val prefs = app.getSharedPreferences("driver", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(
        UiState(
            host = prefs.getString("host", "") ?: "",
            port = prefs.getString("port", "31023") ?: "31023",
            rotate = prefs.getBoolean("rotate", true)
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Null while not connected; the timestamps start at 0 so the first throttled send always goes
     * out.
     */
    private var client: DriverClient? = null
    private var lastThrottleSent = 0L
    private var lastViewSent = 0L

    fun onHost(value: String) = _state.update { it.copy(host = value, error = null) }
    /**
     * Keeps digits only and at most five of them, so "31a0234567" becomes "31023".
     */
    fun onPort(value: String) = _state.update { it.copy(port = value.filter(Char::isDigit).take(5), error = null) }
    fun onPin(value: String) = _state.update { it.copy(pin = value.filter(Char::isDigit).take(4), error = null) }

    fun connect() {
        val s = _state.value
        val port = s.port.toIntOrNull()
        when {
            s.host.isBlank() -> { fail("Bitte die Adresse des Servers eingeben."); return }
            // Five digits can still exceed 65535, so the range is checked after parsing.
            port == null || port !in 1..65535 -> { fail("Bitte einen gültigen Port eingeben (Standard 31023)."); return }
            s.pin.length != 4 -> { fail("Der PIN hat vier Ziffern."); return }
        }
        // Saved only after validation passes; any old client is closed before the new one replaces
        // it, with this view model as its listener.
        prefs.edit().putString("host", s.host.trim()).putString("port", s.port).apply()
        _state.update { it.copy(phase = Phase.CONNECTING, error = null, notice = null) }
        client?.close()
        client = DriverClient(this).also { it.connect(s.host.trim(), port, s.pin) }
    }

    private fun fail(message: String) = _state.update { it.copy(error = message) }

    fun disconnect() {
        client?.close()
        client = null
        _state.update { it.backToLogin(null) }
    }

    /**
     * Resets session data only; fields not listed, such as host, port, rotate, mode and horizonMm,
     * keep their values.
     */
    private fun UiState.backToLogin(error: String?) = copy(
        phase = Phase.LOGIN, pin = "", error = error, trains = emptyList(),
        selectedTrainNo = null, sliderKmh = 0f, level = 0, notice = null, route = null
    )

    // --- DriverClient.Listener ---------------------------------------------------------------

    override fun onLoginResult(ok: Boolean, label: String, message: String) {
        if (ok) {
            _state.update { it.copy(phase = Phase.DRIVING, label = label, error = null) }
        } else {
            // A rejected login drops the client and shows the server's text, or a fallback when it
            // is blank.
            client?.close()
            client = null
            _state.update { it.backToLogin(message.ifBlank { "Anmeldung abgelehnt." }) }
        }
    }

    override fun onTrains(trains: List<DriverTrain>) {
        val previous = train(_state.value.selectedTrainNo)
        // previous is taken before the state update; if the train vanished, previousAfter is null,
        // the elvis yields true and no neutral value is sent.
        val previousAfter = previous?.let { p -> trains.find { it.trainNo == p.trainNo } }
        // Die gewählte Lok wird nicht mehr extern gefahren → neutralen Fahrwert senden.
        val releasedExternal = previous != null && previous.externalDrive && !(previousAfter?.externalDrive ?: true)
        _state.update { state ->
            val selected = state.selectedTrainNo
            // With nothing selected this is true, so no notice is shown.
            val stillThere = selected == null || trains.any { it.trainNo == selected }
            state.copy(
                trains = trains,
                selectedTrainNo = if (stillThere) selected else null,
                route = if (stillThere) state.route else null,
                notice = if (stillThere) state.notice
                else "Die Lok wurde vom Operator gesperrt (Rangiermodus beendet)."
            )
        }
        val s = _state.value
        // Exactly one train and none selected triggers an automatic select, which itself sends a
        // neutral value.
        if (s.selectedTrainNo == null && s.trains.size == 1) select(s.trains[0].trainNo)
        else if (releasedExternal) previousAfter?.let { sendNeutral(it) }
    }

    override fun onRoute(route: RouteData) {
        // Routes for any train other than the current selection are dropped.
        _state.update { s -> if (route.trainNo == s.selectedTrainNo) s.copy(route = route) else s }
    }

    /**
     * Accepted results are ignored; only rejections show a notice.
     */
    override fun onResult(accepted: Boolean, text: String) {
        if (!accepted) _state.update { it.copy(notice = text.ifBlank { "Der Server hat den Befehl abgelehnt." }) }
    }

    override fun onLoggedOut(message: String) {
        client?.close()
        client = null
        _state.update { it.backToLogin(message) }
    }

    override fun onError(text: String) = _state.update { it.copy(notice = text) }

    override fun onClosed(reason: String) {
        client = null
        // The client is not closed here, and an already shown login error is not overwritten.
        _state.update { if (it.phase != Phase.LOGIN) it.backToLogin("Verbindung getrennt: $reason") else it }
    }

    // --- Befehle an den Server ----------------------------------------------------------------

    private fun train(no: Int?) = _state.value.trains.find { it.trainNo == no }

    private fun send(json: String) {
        // A null client or a false return both end the session as closed.
        if (client?.send(json) != true) onClosed("Keine Verbindung zum Server")
    }

    fun select(trainNo: Int) {
        val t = train(trainNo) ?: return
        // Regler auf die aktuelle Geschwindigkeit der Lok, Stufe neutral.
        _state.update {
            // The slider starts at the train's current speed and the route clears until a new
            // onRoute arrives.
            it.copy(selectedTrainNo = trainNo, sliderKmh = t.speedKmh.toFloat(), level = 0, notice = null, route = null)
        }
        // Order sent: selection, then view width, then the neutral throttle value.
        send(Protocol.select(trainNo))
        send(Protocol.view(_state.value.horizonMm))
        sendNeutral(t)
    }

    /** Blickweite um einen Faktor ändern (begrenzt) und sofort an den Server melden. */
    fun zoom(factor: Float) {
        val h = (_state.value.horizonMm * factor).coerceIn(MIN_HORIZON_MM, MAX_HORIZON_MM)
        _state.update { it.copy(horizonMm = h) }
        send(Protocol.view(h))
    }

    /** Drehen der Ansicht an/aus; die Einstellung wird gespeichert. */
    fun setRotate(on: Boolean) {
        prefs.edit().putBoolean("rotate", on).apply()
        _state.update { it.copy(rotate = on) }
    }

    /** Zweifinger-Zoom live; gedrosselte Server-Meldung. */
    fun pinchZoom(factor: Float) {
        val h = (_state.value.horizonMm * factor).coerceIn(MIN_HORIZON_MM, MAX_HORIZON_MM)
        _state.update { it.copy(horizonMm = h) }
        val now = System.currentTimeMillis()
        // Pinch updates reach the server at most every 100 ms; skipped values are covered by
        // pinchEnded.
        if (now - lastViewSent >= 100) {
            lastViewSent = now
            send(Protocol.view(h))
        }
    }

    /** Nach dem Pinch: endgültige Blickweite an den Server. */
    fun pinchEnded() {
        // Resetting the timestamp makes a pinchZoom within 100 ms after this skip its send.
        lastViewSent = System.currentTimeMillis()
        send(Protocol.view(_state.value.horizonMm))
    }

    /** Per Tipp eine Weiche für die gewählte Lok stellen. */
    fun tapTurnout(turnoutId: String) {
        val no = _state.value.selectedTrainNo ?: return
        send(Protocol.turnout(no, turnoutId))
    }

    private fun sendNeutral(t: DriverTrain) {
        // In TARGET_SPEED mode neutral means the train's current speed, otherwise level 0, so
        // switching modes causes no jump.
        if (t.externalDrive) return
        if (_state.value.mode == ThrottleMode.TARGET_SPEED) {
            _state.update { it.copy(sliderKmh = t.speedKmh.toFloat()) }
            send(Protocol.throttle(t.trainNo, ThrottleMode.TARGET_SPEED, t.speedKmh))
        } else {
            _state.update { it.copy(level = 0) }
            send(Protocol.throttle(t.trainNo, ThrottleMode.ACCEL_LEVEL, 0))
        }
    }

    fun setMode(mode: ThrottleMode) {
        val s = _state.value
        // Choosing the same mode again sends nothing.
        if (s.mode == mode) return
        _state.update { it.copy(mode = mode) }
        train(s.selectedTrainNo)?.let { sendNeutral(it) }
    }

    /** Schieberegler: live bewegen, gedrosselt senden; beim Loslassen immer der Endwert. */
    fun setSlider(value: Float) {
        _state.update { it.copy(sliderKmh = value) }
        val now = System.currentTimeMillis()
        // Last send at 1000 ms, a move at 1100 ms only updates the state, a move at 1150 ms sends.
        if (now - lastThrottleSent >= 150) sendSlider() // höchstens etwa alle 150 ms
    }

    fun sliderReleased() = sendSlider()

    private fun sendSlider() {
        val s = _state.value
        // The timestamp only advances when something is actually sent.
        val no = controllableNo() ?: return
        lastThrottleSent = System.currentTimeMillis()
        // The server gets whole km/h, for example 42.6 becomes 43.
        send(Protocol.throttle(no, ThrottleMode.TARGET_SPEED, s.sliderKmh.roundToInt()))
    }

    fun changeLevel(delta: Int) = setLevel(_state.value.level + delta)
    fun zeroLevel() = setLevel(0)

    private fun setLevel(level: Int) {
        // From level 5 plus 1 the result stays 5 and is sent again; the state changes even without
        // a controllable train.
        val clamped = level.coerceIn(-5, 5)
        _state.update { it.copy(level = clamped) }
        controllableNo()?.let { send(Protocol.throttle(it, ThrottleMode.ACCEL_LEVEL, clamped)) }
    }

    /** Anhalten: Sollgeschwindigkeit 0 bzw. Stufe auf das Minimum. */
    fun halt() {
        val s = _state.value
        val no = controllableNo() ?: return
        // In level mode halting means full braking level -5 instead of a target speed.
        if (s.mode == ThrottleMode.TARGET_SPEED) {
            _state.update { it.copy(sliderKmh = 0f) }
            send(Protocol.throttle(no, ThrottleMode.TARGET_SPEED, 0))
        } else {
            setLevel(-5)
        }
    }

    fun reverse() {
        val no = controllableNo() ?: return
        send(Protocol.reverse(no))
    }

    /** Steuerbare Lok: ausgewählt und nicht extern gefahren. */
    private fun controllableNo(): Int? {
        val t = train(_state.value.selectedTrainNo) ?: return null
        if (t.externalDrive) return null
        return t.trainNo
    }

    fun functionKey(function: DriverFunction, pressed: Boolean) {
        val t = train(_state.value.selectedTrainNo) ?: return
        if (t.externalDrive) return
        // Momentary functions send both press and release; latching ones toggle on press only,
        // based on the state in the last train list.
        if (function.momentary) {
            send(Protocol.function(t.trainNo, function.number, pressed))
        } else if (pressed) {
            send(Protocol.function(t.trainNo, function.number, !t.isOn(function.number)))
        }
    }

    fun setCoupling(enabled: Boolean) {
        controllableNo()?.let { send(Protocol.coupling(it, enabled)) }
    }

    fun uncouple() {
        controllableNo()?.let { send(Protocol.uncouple(it)) }
    }

    fun dismissNotice() = _state.update { it.copy(notice = null) }

    /** App in den Hintergrund: sofort halten. */
    fun onBackgrounded() {
        // Only a driving session is halted; in other phases nothing is sent.
        if (_state.value.phase == Phase.DRIVING) halt()
    }

    override fun onCleared() {
        // Closes the connection when the view model is destroyed.
        client?.close()
        client = null
    }
}
