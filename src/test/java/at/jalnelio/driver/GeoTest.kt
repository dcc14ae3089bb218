/*
 * Checks Geo.rotation, which returns an x position and a turn angle for a route. Each case is
 * built from pieces that vary only in start, end and the lanes before and after. lane is a ninth
 * of the 400 width, and with no usable piece the result is the middle, 200, with angle 0.
 */
package at.jalnelio.driver

import org.junit.Assert.assertEquals
import org.junit.Test

/** Geo.rotation: where the route crosses the loco's line and how far the view turns. */
class GeoTest {
    private val geo = Geo(400f, 700f, 3000f, 1f)
    private val lane = 400f / 9f

    private fun piece(start: Float, end: Float, before: Float, after: Float) =
        RoutePiece("B", "free", "PLAIN", "", "", 0, start, end, before, after, 0f, false, true, "", "")

    private fun rotation(vararg pieces: RoutePiece) = geo.rotation(RouteData(1, 3000f, true, false, pieces.toList(), emptyList()))

    @Test
    fun noPiecesOrEmptyPieceStayCentredAndUpright() {
        assertEquals(200f to 0f, rotation())
        // A piece of zero length, from 500 to 500, counts like no piece at all.
        assertEquals(200f to 0f, rotation(piece(500f, 500f, 0f, 1f)))
    }

    @Test
    fun straightPieceShiftsToItsLaneWithoutTurning() {
        // Lane 1 to lane 1 across the loco gives x one lane right of the middle and no turn.
        assertEquals(200f + lane to 0f, rotation(piece(-100f, 1000f, 1f, 1f)))
    }

    @Test
    fun laneChangeTurnsAgainstItsDirection() {
        // From lane 0 to lane 2 over −500..500 the route passes the loco halfway, at lane 1; the
        // turn of about −0.339 goes against the direction of the lane change.
        val (x, angle) = rotation(piece(-500f, 500f, 0f, 2f))
        assertEquals(200f + lane, x, 0.01f)
        assertEquals(-0.339f, angle, 0.005f)
    }

    @Test
    fun takesTheFirstPieceReachingAheadOfTheLoco() {
        // The first piece ends at −100, behind the loco, so the second piece's lane −1 is used;
        // with only the first piece, its lane 2 sets x.
        assertEquals(200f - lane to 0f, rotation(piece(-900f, -100f, 2f, 2f), piece(-100f, 900f, -1f, -1f)))
        assertEquals(200f + 2 * lane to 0f, rotation(piece(-900f, -100f, 2f, 2f)))
    }
}
