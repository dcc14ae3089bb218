package at.jalnelio.driver

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.math.roundToInt

/**
 * Login, selection, route, sight range, turnouts, throttle, halt, reverse, coupling and disconnect
 * through the view model and DriverClient against the stand-in on 127.0.0.1.
 */
@RunWith(AndroidJUnit4::class)
class DrivingJobsTest {
    private val standIn = StandIn()
    /**
     * Every view model a test makes is kept here, so tearDown disconnects each one, including
     * those made for refused logins.
     */
    private val drivers = mutableListOf<DriverViewModel>()

    @After
    fun tearDown() {
        drivers.forEach(DriverViewModel::disconnect)
        standIn.close()
    }

    private fun driving(select: Int? = null) = standIn.driver().also { vm ->
        drivers += vm
        awaitUntil { vm.state.value.phase == Phase.DRIVING && vm.state.value.trains.isNotEmpty() }
        select?.let { no ->
            vm.select(no)
            awaitUntil { vm.state.value.route?.trainNo == no && standIn.throttles().isNotEmpty() }
        }
    }

    /**
     * Throws if no loco is selected or the selected one is missing from the list.
     */
    private fun DriverViewModel.train() = state.value.trains.first { it.trainNo == state.value.selectedTrainNo }

    /** Waits for [last] to reach the stand-in; frames keep their order, so all before it are there too. */
    private fun awaitThrottle(last: Pair<String, Int>) = awaitUntil { standIn.throttles().lastOrNull() == last }

    /**
     * Covers three login results: a correct PIN, a wrong PIN that stays on LOGIN with the server's
     * message, and no server at all.
     */
    @Test
    fun loginAcceptedRefusedOrNoServer() {
        val vm = driving()
        assertEquals("Stand-in", vm.state.value.label)
        val refused = standIn.driver(pin = "0000").also { drivers += it }
        awaitUntil { refused.state.value.error != null }
        assertEquals(Phase.LOGIN to "Falscher PIN.", refused.state.value.phase to refused.state.value.error)
        standIn.close()
        val none = standIn.driver().also { drivers += it }
        awaitUntil { none.state.value.error != null }
        assertEquals(Phase.LOGIN, none.state.value.phase)
        assertTrue(none.state.value.error!!.startsWith("Verbindung getrennt: "))
        // A host containing a space makes no URL; DriverClient turns that into onClosed, which
        // ends on LOGIN with the same error prefix.
        none.onHost("kein host")
        none.onPin(standIn.pin)
        none.connect()
        // connect first moves to CONNECTING, as LoginTest shows, so this waits for the failure to
        // come back.
        awaitUntil { none.state.value.phase == Phase.LOGIN }
        assertTrue(none.state.value.error!!.startsWith("Verbindung getrennt: "))
    }

    @Test
    fun selectSendsSelectViewNeutral_withdrawnLocoGivesNotice() {
        val vm = driving()
        assertNull(vm.state.value.selectedTrainNo)
        vm.select(2)
        awaitUntil { vm.state.value.route?.trainNo == 2 }
        assertEquals(2, standIn.received("select").last().getInt("trainNo"))
        // Selecting also reports the sight range, which starts at 3000 mm.
        assertEquals(3000.0, standIn.received("view").last().getDouble("horizonMm"), 0.1)
        // The selection ends with a neutral throttle frame: target speed 0.
        awaitThrottle("TARGET_SPEED" to 0)
        standIn.stub.operator("withdraw 2")
        awaitUntil { vm.state.value.notice != null }
        assertEquals("Die Lok wurde vom Operator gesperrt (Rangiermodus beendet).", vm.state.value.notice)
        assertNull(vm.state.value.selectedTrainNo)
        assertNull(vm.state.value.route)
    }

    /**
     * With locos 2 and 3 withdrawn before login, only loco 1 is left, and it is selected without a
     * select call.
     */
    @Test
    fun singleLocoIsSelectedByItself() {
        standIn.stub.operator("withdraw 2")
        standIn.stub.operator("withdraw 3")
        val vm = driving()
        awaitUntil { vm.state.value.route != null }
        assertEquals(1, vm.state.value.selectedTrainNo)
    }

    @Test
    fun routeOfTheSelectedLoco_rotationRemembered() {
        val vm = driving(select = 1)
        val route = vm.state.value.route!!
        assertTrue(route.hasPosition)
        assertEquals("W1", route.pieces.first { it.kind == "FACING" }.turnout)
        vm.select(3)
        awaitUntil { vm.state.value.route?.trainNo == 3 }
        assertFalse(vm.state.value.route!!.hasPosition)
        vm.setRotate(false)
        // A fresh view model reads rotate as false, so the setting survives across instances.
        assertFalse(DriverViewModel(ApplicationProvider.getApplicationContext()).state.value.rotate)
    }

    @Test
    fun sightRangeIsClampedReportedAndCutsTheRoute() {
        val vm = driving(select = 1)
        // Ten steps of 1.4 would reach about 28.9 times 3000 mm, so the value stops at
        // MAX_HORIZON_MM; likewise 0.7 to the tenth power stops at MIN_HORIZON_MM.
        repeat(10) { vm.zoom(1.4f) }
        assertEquals(MAX_HORIZON_MM, vm.state.value.horizonMm)
        awaitUntil { vm.state.value.route?.horizonMm == MAX_HORIZON_MM }
        assertTrue(vm.state.value.route!!.openEnd)
        repeat(10) { vm.zoom(0.7f) }
        assertEquals(MIN_HORIZON_MM, vm.state.value.horizonMm)
        awaitUntil { vm.state.value.route?.horizonMm == MIN_HORIZON_MM }
        // At the smallest range the route is cut to one piece ending exactly at the horizon, and
        // no other trains are in sight.
        assertEquals(listOf(MIN_HORIZON_MM), vm.state.value.route!!.pieces.map { it.endMm })
        assertTrue(vm.state.value.route!!.others.isEmpty())
    }

    @Test
    fun pinchSendsAtMostOneViewPer100msThenTheFinalValue() {
        val vm = driving(select = 1)
        vm.pinchZoom(0.9f)
        vm.pinchZoom(0.9f)
        vm.pinchEnded()
        // The horizon of each view frame, rounded, in the order it was received.
        fun views() = standIn.received("view").map { it.getDouble("horizonMm").roundToInt() }
        awaitUntil { views().last() == 2430 }
        // 3000 comes from the selection and 2700 from the first pinch step; the second step's 2430
        // arrives only as the final value, with no repeated frames.
        assertEquals(listOf(3000, 2700, 2430), views())
    }

    @Test
    fun tappedTurnoutFlips() {
        val vm = driving(select = 1)
        vm.tapTurnout("W1")
        awaitUntil { vm.state.value.route!!.pieces.any { it.turnout == "W1" && it.position == "DIVERGING" } }
    }

    @Test
    fun sliderSendsThrottledTargetAndTheEndValueOnRelease() {
        val vm = driving(select = 1)
        val before = standIn.throttles().size
        // 20.4 rounds to 20 and is sent; 42.6 rounds to 43 but falls inside the throttle window,
        // so only the release sends it; exactly two frames follow.
        vm.setSlider(20.4f)
        vm.setSlider(42.6f)
        vm.sliderReleased()
        awaitThrottle("TARGET_SPEED" to 43)
        assertEquals(listOf("TARGET_SPEED" to 20, "TARGET_SPEED" to 43), standIn.throttles().drop(before))
        awaitUntil { vm.train().speedKmh == 43 }
    }

    @Test
    fun levelModeStepsBetweenMinus5And5_modeSwitchSendsNeutral() {
        val vm = driving(select = 1)
        vm.setMode(ThrottleMode.ACCEL_LEVEL)
        awaitThrottle("ACCEL_LEVEL" to 0)
        // Seven steps up stop at the limit of 5.
        repeat(7) { vm.changeLevel(1) }
        assertEquals(5, vm.state.value.level)
        awaitThrottle("ACCEL_LEVEL" to 5)
        awaitUntil { vm.train().speedKmh >= 20 }
        vm.zeroLevel()
        awaitThrottle("ACCEL_LEVEL" to 0)
        val speed = vm.train().speedKmh
        // Switching back to target speed sends the loco's current speed as the target and moves
        // the slider there, so the loco keeps its speed.
        vm.setMode(ThrottleMode.TARGET_SPEED)
        awaitThrottle("TARGET_SPEED" to speed)
        assertEquals(speed.toFloat(), vm.state.value.sliderKmh)
    }

    @Test
    fun haltSendsTargetZeroOrLowestLevel() {
        val vm = driving(select = 1)
        vm.setSlider(30f)
        awaitUntil { vm.train().speedKmh > 0 }
        vm.halt()
        awaitThrottle("TARGET_SPEED" to 0)
        assertEquals(0f, vm.state.value.sliderKmh)
        awaitUntil { vm.train().speedKmh == 0 }
        vm.setMode(ThrottleMode.ACCEL_LEVEL)
        vm.halt()
        awaitThrottle("ACCEL_LEVEL" to -5)
        assertEquals(-5, vm.state.value.level)
    }

    @Test
    fun reverseRefusedWhileMovingShowsNoticeThatOkDismisses() {
        val vm = driving(select = 1)
        vm.reverse()
        awaitUntil { standIn.received("reverse").size == 1 }
        vm.setSlider(30f)
        awaitUntil { vm.train().speedKmh > 0 }
        vm.reverse()
        awaitUntil { vm.state.value.notice != null }
        assertEquals("Richtungswechsel nur im Stillstand.", vm.state.value.notice)
        vm.dismissNotice()
        assertNull(vm.state.value.notice)
        standIn.stub.operator("error Weichenstörung")
        awaitUntil { vm.state.value.notice == "Weichenstörung" }
    }

    @Test
    fun couplingModeAndUncouplingAtStandstill() {
        // Coupling mode on loco 2; uncoupling while moving gives a notice and leaves canUncouple
        // true, and only at standstill does uncoupling clear it.
        val vm = driving(select = 2)
        vm.setCoupling(true)
        awaitUntil { vm.train().couplingMode }
        vm.setSlider(20f)
        awaitUntil { vm.train().speedKmh > 0 }
        vm.uncouple()
        awaitUntil { vm.state.value.notice != null }
        assertTrue(vm.train().canUncouple)
        vm.halt()
        awaitUntil { vm.train().speedKmh == 0 }
        vm.uncouple()
        awaitUntil { !vm.train().canUncouple }
    }

    @Test
    fun disconnectLogoutAndLostServerReturnToLogin() {
        // A user disconnect returns to LOGIN with no error and clears the PIN; an operator logout
        // shows its message as the error; a lost server shows the "Verbindung getrennt: " prefix.
        val vm = driving()
        vm.disconnect()
        assertEquals(Phase.LOGIN to null, vm.state.value.phase to vm.state.value.error)
        assertEquals("", vm.state.value.pin)
        val second = driving()
        standIn.stub.operator("logout Schichtende")
        awaitUntil { second.state.value.phase == Phase.LOGIN }
        assertEquals("Schichtende", second.state.value.error)
        val third = driving()
        standIn.close()
        awaitUntil { third.state.value.phase == Phase.LOGIN }
        assertTrue(third.state.value.error!!.startsWith("Verbindung getrennt: "))
    }
}
