package at.jalnelio.driver

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import at.jalnelio.driver.stub.StellwerkStub
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.net.ServerSocket
import java.net.Socket

/** The Stellwerk stand-in on a free port of this machine, for one test. */
class StandIn(val pin: String = "4711") : Closeable {
    val port = ServerSocket(0).use { it.localPort }
    val stub = StellwerkStub(port, pin).also { it.start() }

    init {
        awaitUntil { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    /** The frames of [type] that the stand-in got from the app, in order. */
    fun received(type: String) =
        synchronized(stub) { stub.received.map(::JSONObject).filter { it.optString("type") == type } }

    /** Each throttle frame the stand-in got, as mode and value. */
    fun throttles() = received("throttle").map { it.getString("mode") to it.getInt("value") }

    /** A view model of the app, logged in to the stand-in. */
    fun driver(pin: String = this.pin): DriverViewModel =
        DriverViewModel(ApplicationProvider.getApplicationContext()).apply {
            onHost("127.0.0.1")
            onPort(port.toString())
            onPin(pin)
            connect()
        }

    override fun close() = stub.stop(1000)
}

/** Runs the main looper, where DriverClient's calls arrive, until [condition] holds. */
fun awaitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "not reached within $timeoutMs ms" }
        Thread.sleep(20)
    }
}
