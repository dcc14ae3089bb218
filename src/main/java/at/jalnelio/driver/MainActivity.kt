package at.jalnelio.driver

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Einziger Screen: Login → Verbinden → Steuerpult; das Display bleibt an. */
class MainActivity : ComponentActivity() {

    /**
     * The same instance survives configuration changes such as rotation.
     */
    private val vm by viewModels<DriverViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so content is laid out edge to edge.
        enableEdgeToEdge()
        // Display bleibt an, solange die Activity sichtbar ist.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            // Der State lebt im ViewModel und überlebt Drehung / App-Wechsel.
            val ui by vm.state.collectAsStateWithLifecycle()
            DriverTheme {
                DriverApp(ui, vm)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Runs after super, each time the activity stops being visible.
        vm.onBackgrounded()
    }
}
