package at.jalnelio.driver

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** DriverClient's own rules: no sending without an open socket, and silence after close(). */
@RunWith(AndroidJUnit4::class)
class DriverClientTest {
    @Test
    fun sendNeedsAnOpenSocket_closeSilencesTheListener() = StandIn().use { standIn ->
        val heard = mutableListOf<String>()
        val client = DriverClient(object : DriverClient.Listener {
            override fun onLoginResult(ok: Boolean, label: String, message: String) { heard += "login $ok $label" }
            override fun onTrains(trains: List<DriverTrain>) { heard += "trains ${trains.size}" }
            override fun onRoute(route: RouteData) { heard += "route" }
            override fun onResult(accepted: Boolean, text: String) { heard += "result" }
            override fun onLoggedOut(message: String) { heard += "loggedOut" }
            override fun onError(text: String) { heard += "error" }
            override fun onClosed(reason: String) { heard += "closed" }
        })
        // Before connect there is no socket, so send returns false at once.
        assertFalse(client.send(Protocol.select(1)))
        client.connect("127.0.0.1", standIn.port, standIn.pin)
        awaitUntil { heard.size == 2 }
        assertEquals(listOf("login true Stand-in", "trains 3"), heard)
        client.close()
        // close sets closed and clears open, so send fails even before the socket has shut down.
        assertFalse(client.send(Protocol.select(1)))
        standIn.close()
        val end = System.currentTimeMillis() + 500
        awaitUntil { System.currentTimeMillis() > end }
        assertEquals(2, heard.size)
    }
}
