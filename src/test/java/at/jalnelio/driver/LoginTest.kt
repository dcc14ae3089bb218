/*
 * Checks the login form: each field is checked in turn by DriverViewModel.connect, input filters
 * apply to port and PIN, and host and port are remembered. The view model is created directly from
 * the application, apart from the activity, so the checks read its state without the screen. A
 * second view model made after disconnect shows what was stored.
 */
package at.jalnelio.driver

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The login form, its checks and what it remembers. */
@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun formChecksEachFieldThenConnectsAndRemembersHostAndPort() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vm = DriverViewModel(app)
        vm.onHost("  ")
        vm.connect()
        // A host that is only spaces counts as empty.
        assertEquals("Bitte die Adresse des Servers eingeben.", vm.state.value.error)
        vm.onHost("localhost")
        // 70000 is above the largest port number, and 0 and an empty port are rejected with the
        // same message.
        for (port in listOf("70000", "0", "")) {
            vm.onPort(port)
            vm.connect()
            assertEquals("Bitte einen gültigen Port eingeben (Standard 31023).", vm.state.value.error)
        }
        // onPort keeps digits only, at most five: "1a234567" becomes "1234567" and then "12345".
        vm.onPort("1a234567")
        assertEquals("12345", vm.state.value.port)
        vm.onPin("12")
        vm.connect()
        assertEquals("Der PIN hat vier Ziffern.", vm.state.value.error)
        // onPin keeps digits only, at most four: "12x345" becomes "12345" and then "1234".
        vm.onPin("12x345")
        assertEquals("1234", vm.state.value.pin)
        assertEquals(Phase.LOGIN, vm.state.value.phase)
        // With all fields valid, connect moves to CONNECTING and clears the error.
        vm.connect()
        assertEquals(Phase.CONNECTING, vm.state.value.phase)
        assertNull(vm.state.value.error)
        vm.disconnect()
        // A new view model starts with the last host and port, even after a disconnect.
        val next = DriverViewModel(app).state.value
        assertEquals("localhost" to "12345", next.host to next.port)
    }

    @Test
    fun startShowsTheLoginFields() {
        for (label in listOf("Server-Adresse", "Port", "PIN")) {
            rule.onNode(hasSetTextAction() and hasText(label)).assertIsDisplayed()
        }
        rule.onNode(hasText("Verbinden")).assertIsDisplayed()
    }
}
