package at.jalnelio.driver

import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The driving screen as MainActivity shows it, against the stand-in: chips, HUD, function keys,
 * background, external drive and layout.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h780dp-port-mdpi")
class DrivingScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val standIn = StandIn()

    @After
    fun tearDown() = standIn.close()

    /**
     * True when any node carries the text, whole or as a substring.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(5000) { shows(text, substring) }

    /** Runs the main looper too, where DriverClient's calls arrive. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(5000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun logInAndSelect(chip: String? = "Rangierlok · 3") {
        for ((label, value) in listOf("Server-Adresse" to "127.0.0.1", "Port" to "${standIn.port}", "PIN" to standIn.pin)) {
            rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
        }
        rule.onNodeWithText("Verbinden").performClick()
        waitFor("Lokführer – Stand-in")
        chip?.let {
            waitFor(it)
            rule.onNodeWithText(it).performClick()
            waitFor("HALT")
            await { standIn.throttles().isNotEmpty() }
        }
    }

    private fun lastThrottle() = standIn.throttles().lastOrNull()

    /**
     * Chips read name · address; tapping the freight train's chip selects train 2 and shows its
     * loco and block, and once every loco is withdrawn a card takes the place of the chips.
     */
    @Test
    fun chipsShowNameAndAddress_tapSelects_noLocoShowsCard() {
        logInAndSelect(chip = null)
        waitFor("Rangierlok · 3")
        rule.onNodeWithText("Güterzug · 12").performClick()
        waitFor("BR 290 · Block B20")
        assertEquals(2, standIn.received("select").last().getInt("trainNo"))
        listOf(1, 2, 3).forEach { standIn.stub.operator("withdraw $it") }
        waitFor("Keine Lok freigegeben", substring = true)
    }

    /**
     * The HUD starts at sight 3.0 m; "+" narrows it by a factor of 0.7 to 2100 mm, which both the
     * label and the view frame show.
     */
    @Test
    fun hudShowsSpeedStatusLocoBlockAndSight_plusNarrowsIt() {
        logInAndSelect()
        for (text in listOf("0", " km/h", "Steht", "V 60 · Block B10", "Sicht 3.0 m")) rule.onNodeWithText(text).assertIsDisplayed()
        rule.onNodeWithText("+").performClick()
        waitFor("Sicht 2.1 m")
        await { standIn.received("view").last().getDouble("horizonMm") == 2100.0 }
    }

    @Test
    fun momentaryKeySendsPressAndRelease_otherKeysToggle() {
        logInAndSelect()
        val horn = rule.onNodeWithText("F2 Horn")
        horn.performTouchInput { down(center) }
        await { standIn.received("function").lastOrNull()?.getBoolean("on") == true }
        horn.performTouchInput { up() }
        await { standIn.received("function").size == 2 }
        assertEquals(listOf(2 to true, 2 to false), standIn.received("function").map { it.getInt("function") to it.getBoolean("on") })
        rule.onNodeWithText("F0 Licht").performClick()
        val vm = ViewModelProvider(rule.activity)[DriverViewModel::class.java]
        await { vm.state.value.trains.first().isOn(0) }
        rule.onNodeWithText("F0 Licht").performClick()
        await { standIn.received("function").size == 4 }
        assertEquals(listOf(0 to true, 0 to false), standIn.received("function").drop(2).map { it.getInt("function") to it.getBoolean("on") })
    }

    /**
     * The window keeps the screen on while driving; after switching to level mode, sending the
     * activity to the background sends the lowest level, -5.
     */
    @Test
    fun backgroundWhileDrivingHalts_displayKeptOn() {
        logInAndSelect()
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        rule.onNodeWithText("Schieber", substring = true).performClick()
        await { lastThrottle() == ("ACCEL_LEVEL" to 0) }
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        await { lastThrottle() == ("ACCEL_LEVEL" to -5) }
    }

    /**
     * External drive hides the controls, HALT included; on release the controls return and exactly
     * one frame follows, a neutral target speed 0.
     */
    @Test
    fun externalDriveReplacesControls_releaseSendsNeutral() {
        logInAndSelect()
        val before = standIn.received("throttle").size
        standIn.stub.operator("external 1")
        waitFor("Extern gesteuert")
        rule.onNodeWithText("Diese Lok wird gerade", substring = true).assertIsDisplayed()
        assertTrue(!shows("HALT"))
        standIn.stub.operator("internal 1")
        waitFor("HALT")
        await { standIn.received("throttle").size == before + 1 }
        assertEquals("TARGET_SPEED" to 0, lastThrottle())
    }

    private fun haltBounds() = rule.onNodeWithText("HALT").getBoundsInRoot()

    @Test
    fun portraitPutsControlsBelowTheRoute() {
        logInAndSelect()
        // In portrait the HALT button sits in the lower half of the 780 dp height.
        assertTrue(haltBounds().top > 780.dp / 2)
    }

    @Test
    @Config(qualifiers = "w900dp-h420dp-land-mdpi")
    fun landscapePutsControlsBesideTheRoute() {
        logInAndSelect()
        // In landscape the HALT button sits in the right half and the upper half, beside the
        // route.
        assertTrue(haltBounds().left > 900.dp / 2)
        assertTrue(haltBounds().top < 420.dp / 2)
    }
}
