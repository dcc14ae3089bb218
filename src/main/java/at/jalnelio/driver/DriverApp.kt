/*
 * Shows the screen that fits the connection phase and passes every user action straight to
 * DriverViewModel. DriverApp reads only ui.phase and hands the whole UiState to the chosen screen.
 * LoginScreen and ConnectingScreen only display fields of UiState and call view-model methods, so
 * the view model alone decides what the next state is. LOGIN goes to the form, CONNECTING to a
 * progress view with a cancel button, and DRIVING to DriverScreen.
 */
package at.jalnelio.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Wählt den Screen nach der Phase: Login, Verbinden oder Steuerpult. */
@Composable
fun DriverApp(ui: UiState, vm: DriverViewModel) {
    // The Surface fills the window, so every phase is drawn on the same themed background.
    Surface(Modifier.fillMaxSize()) {
        when (ui.phase) {
            Phase.LOGIN -> LoginScreen(ui, vm)
            Phase.CONNECTING -> ConnectingScreen(ui, vm)
            Phase.DRIVING -> DriverScreen(ui, vm)
        }
    }
}

@Composable
private fun LoginScreen(ui: UiState, vm: DriverViewModel) {
    // systemBarsPadding comes before the 24 dp padding, so the content first clears the status and
    // navigation bars and is then inset. verticalScroll keeps the lower fields and the button
    // reachable when the keyboard or landscape mode leaves too little height.
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Lokführer", style = MaterialTheme.typography.headlineMedium)
        // The field shows ui.host and sends each edit to onHost; the text on screen is whatever
        // comes back in the state, so any filtering in the view model decides what the user sees.
        OutlinedTextField(
            ui.host, vm::onHost, Modifier.fillMaxWidth(),
            label = { Text("Server-Adresse") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        // The number keyboard is only a hint; LoginTest shows that onPort itself keeps only
        // digits, at most five.
        OutlinedTextField(
            ui.port, vm::onPort, Modifier.fillMaxWidth(),
            label = { Text("Port") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // PasswordVisualTransformation hides the digits on screen only; ui.pin still holds the
        // clear text.
        OutlinedTextField(
            ui.pin, vm::onPin, Modifier.fillMaxWidth(),
            label = { Text("PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        // The error line appears only while ui.error is non-null.
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button is never disabled; connect checks host, port and PIN itself and reports a
        // failed check through ui.error.
        Button(vm::connect, Modifier.fillMaxWidth()) { Text("Verbinden") }
    }
}

@Composable
private fun ConnectingScreen(ui: UiState, vm: DriverViewModel) {
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text("Verbinde mit ${ui.host.trim()}:${ui.port} …")
        // Cancelling calls disconnect, which DrivingJobsTest shows returns to LOGIN with no error
        // and an empty PIN.
        OutlinedButton(vm::disconnect) { Text("Abbrechen") }
    }
}
