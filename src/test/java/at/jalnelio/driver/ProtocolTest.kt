/*
 * Checks that Protocol's parsers fill absent JSON fields with defaults, throw JSONException on a
 * malformed or missing required field, and sort train functions by number. It also checks that the
 * frame builders return JSON text whose "type" and fields carry their arguments unchanged. Each
 * test parses only its own literals, so the tests share no state.
 */
package at.jalnelio.driver

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the jobs rest on in Protocol: the frames it builds and the defaults it reads. */
class ProtocolTest {
    @Test
    fun routeFieldsFallBackToDefaultsAndTurnoutIsRead() {
        val empty = Protocol.parseRoute(JSONObject())
        // An empty object gives the defaults compared here: -1 and 3000 for the first two fields,
        // both flags false, and no pieces or other trains.
        assertEquals(RouteData(-1, 3000f, false, false, emptyList(), emptyList()), empty)
        // The first piece has no keys, so every string falls back. The second sets only turnout
        // and kind. The one "trains" entry becomes route.others.
        val route = Protocol.parseRoute(JSONObject("""{"pieces":[{}, {"turnout":"W7","kind":"FACING"}],"trains":[{}]}"""))
        val plain = route.pieces[0]
        assertEquals(listOf("", "unknown", "PLAIN", ""), listOf(plain.block, plain.color, plain.kind, plain.turnout))
        // settled defaults to true, while selectable and noSensor default to false.
        assertTrue(plain.settled)
        assertFalse(plain.selectable || plain.noSensor)
        assertEquals("W7", route.pieces[1].turnout)
        assertEquals(RouteOther(0, 0f, 0f), route.others.single())
    }

    @Test(expected = JSONException::class)
    fun routePieceThatIsNoObjectThrows() {
        // A piece that is a number makes the whole parse fail instead of being skipped.
        Protocol.parseRoute(JSONObject("""{"pieces":[1]}"""))
    }

    @Test
    fun trainsReadDefaultsAndSortFunctions() {
        // The functions arrive as 5 then 1 and come back ordered 1, 5, each keeping its own
        // momentary flag.
        val t = Protocol.parseTrains(JSONArray("""[{"trainNo":4,"functions":[{"number":5},{"number":1,"momentary":true}]}]""")).single()
        assertEquals(listOf(1, 5), t.functions.map { it.number })
        assertTrue(t.functions[0].momentary)
        // With no name, the label is built from the number.
        assertEquals("Zug 4" to false, t.chipLabel to t.externalDrive)
    }

    @Test(expected = JSONException::class)
    fun trainWithoutNumberThrows() {
        Protocol.parseTrains(JSONArray("""[{"name":"x"}]"""))
    }

    @Test
    fun buildersNameTheirTypeAndFields() {
        // The builders return strings, so the test parses them back to read each key. The throttle
        // value -5 passes through as given.
        val throttle = JSONObject(Protocol.throttle(3, ThrottleMode.ACCEL_LEVEL, -5))
        assertEquals(listOf("throttle", 3, "ACCEL_LEVEL", -5), listOf("type", "trainNo", "mode", "value").map(throttle::get))
        assertEquals(1500.0, JSONObject(Protocol.view(1500f)).getDouble("horizonMm"), 0.0)
        assertEquals("W2", JSONObject(Protocol.turnout(1, "W2")).getString("turnoutId"))
    }
}
