/*
 * Drives RouteCanvas under Robolectric on a fixed mdpi screen, where 1 dp is 1 px, so tap offsets
 * are pixels inside the 400 by 700 canvas. Each test sets the content through show, taps through
 * tap, and then checks which turnout ids reached the first callback, collected in tapped. The last
 * test instead renders the window into a bitmap and samples pixels on the centre column.
 */
package at.jalnelio.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The route: only selectable facing turnouts ahead are tapped, within 40 dp; pieces without sensor are dotted. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h780dp-port-mdpi")
class RouteCanvasTest {
    /**
     * The rule launches MainActivity, but show replaces its content, so only the canvas is
     * exercised.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private val tapped = mutableListOf<String>()

    /**
     * All other arguments are fixed, so the pieces differ only in the values a test varies.
     */
    private fun piece(turnout: String, kind: String, start: Float, end: Float, selectable: Boolean, noSensor: Boolean = false) =
        RoutePiece("B", "free", kind, turnout, "STRAIGHT", 0, start, end, 0f, 0f, -1f, selectable, true, "", "", noSensor)

    /**
     * The route and the canvas both use train 1 and a 3000 mm horizon. Only the first callback
     * records anything; the other two do nothing.
     */
    private fun show(vararg pieces: RoutePiece, hasPosition: Boolean = true) = rule.activity.setContent {
        RouteCanvas(
            RouteData(1, 3000f, hasPosition, false, pieces.toList(), emptyList()), 1, 3000f, false,
            { tapped += it }, {}, {}, Modifier.size(400.dp, 700.dp).testTag("route"),
        )
    }

    private fun tap(x: Float, y: Float) {
        // waitForIdle lets the tap's callback and any recomposition finish before the next tap or
        // assertion.
        rule.onNodeWithTag("route").performTouchInput { click(Offset(x, y)) }
        rule.waitForIdle()
    }

    @Test
    fun selectableFacingTurnoutIsHitAtItsStartAndStubEnd() {
        // Start 1000 mm lies at y 378 on the centre line, the stub's end (1750 mm, lane -1) at 167/214.
        show(piece("W1", "FACING", 1000f, 1600f, true))
        // y 390 is 12 px from the start at 378, so it is inside 40 dp and counts. y 600 is 222 px
        // away, so it misses, which leaves exactly two hits.
        tap(200f, 390f)
        tap(167f, 214f)
        tap(200f, 600f)
        assertEquals(listOf("W1", "W1"), tapped)
    }

    @Test
    fun fixedTrailingAndBehindTurnoutsAreNotHit() {
        show(
            piece("W2", "FACING", 1000f, 1600f, false),
            piece("W3", "TRAILING", 1000f, 1600f, true),
            piece("W4", "FACING", -800f, 0f, true),
        )
        // The tap at 378 lands on the shared start of W2 and W3, yet neither may be reported.
        tap(200f, 378f)
        tap(200f, 634f)
        assertEquals(emptyList<String>(), tapped)
    }

    @Test
    fun noTapWithoutPosition() {
        // This turnout is tappable in the first test, but once hasPosition is false, a tap right
        // on its start reports nothing.
        show(piece("W1", "FACING", 1000f, 1600f, true), hasPosition = false)
        tap(200f, 378f)
        assertEquals(emptyList<String>(), tapped)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pieceWithoutSensorIsDottedWithGaps() {
        // 500 to 1000 mm ahead lie at y 502 to 378 on the centre line x 200.
        show(piece("", "PLAIN", 0f, 3000f, false, noSensor = true))
        // The canvas's position in the window shifts canvas coordinates onto the bitmap of the
        // whole decor view.
        val at = rule.onNodeWithTag("route").fetchSemanticsNode().positionInWindow
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Rows 380 to 500 span roughly 1000 down to 500 mm ahead, and a red channel above 128
        // counts as lit. Requiring both lit and unlit rows fails a solid line as well as an empty
        // one.
        val light = (380..500).map { Color.red(bitmap.getPixel(at.x.toInt() + 200, at.y.toInt() + it)) > 128 }
        assertTrue("dots", light.any { it })
        assertTrue("gaps", light.any { !it })
    }
}
