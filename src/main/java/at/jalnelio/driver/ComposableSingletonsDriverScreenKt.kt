/*
 * Holds reusable composable content lambdas for a driver screen. The RowScope lambdas draw fixed
 * button labels, and the ColumnScope lambdas draw the body of cards. Each one is a val on an
 * internal object, so every caller reuses the same lambda instance. None of them read state, so
 * all text and styling is fixed.
 */
package at.jalnelio.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsDriverScreenKt {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
     * passed straight to one.
     */
    val reverseLabel: @Composable RowScope.() -> Unit = {
        Text("Richtung wechseln", fontSize = 14.sp, textAlign = TextAlign.Center)
    }

    val disconnectLabel: @Composable RowScope.() -> Unit = {
        Text("Trennen")
    }

    /**
     * This lambda has no container of its own, so the padding sits on the Text itself.
     */
    val noLocoCard: @Composable ColumnScope.() -> Unit = {
        Text(
            "Keine Lok freigegeben. Der Operator muss eine dir zugeteilte Lok in den Rangiermodus setzen.",
            Modifier.padding(16.dp)
        )
    }

    val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    /**
     * The embedded newline puts the symbol above the word. The up, hold and brake labels share
     * 15.sp and centered text, so they look alike side by side.
     */
    val upLabel: @Composable RowScope.() -> Unit = {
        Text("▲\nAuf", fontSize = 15.sp, textAlign = TextAlign.Center)
    }

    /**
     * maxLines = 1 keeps the bold 24.sp text on a single line even in a narrow slot.
     */
    val haltLabel: @Composable RowScope.() -> Unit = {
        Text("HALT", fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }

    val uncoupleLabel: @Composable RowScope.() -> Unit = {
        Text("⛓ Entkuppeln", fontSize = 14.sp, textAlign = TextAlign.Center)
    }

    /**
     * The inner Column fills the card and centers the title and explanation both vertically and
     * horizontally.
     */
    val externalDriveCard: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Extern gesteuert", fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(
                "Diese Lok wird gerade mit einer WLAN-Maus gefahren. Sobald sie dort losgelassen ist, kannst du sie wieder steuern.",
                Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }
    }

    val holdLabel: @Composable RowScope.() -> Unit = {
        Text("0\nHalten", fontSize = 15.sp, textAlign = TextAlign.Center)
    }

    val brakeLabel: @Composable RowScope.() -> Unit = {
        Text("▼\nBremsen", fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}
