/*
 * The start: on a phone the Android system starts MainActivity; here Robolectric is the host.
 * This launcher (not a test) starts MainActivity under Robolectric and does the host's part only:
 * it turns lines from standard input into input on the screen, prints what the screen shows and
 * saves screenshots. The lines are listed in the README.
 */
package at.jalnelio.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Runs CabSession through JUnitCore, so Robolectric's runner sets up the Android environment
 * before the session starts.
 */
object CabLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(CabSession::class.java)
        result.failures.forEach { println(it.trace) }
        // The exit code is 0 only when the single session test finished without a failure.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The session the launcher runs: MainActivity on a phone screen, driven by standard input. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h780dp-port-mdpi")
class CabSession {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Filled by the reader thread and drained by the test thread, so reading standard input never
     * blocks the main looper.
     */
    private val lines = LinkedBlockingQueue<String>()

    @Test
    fun run() {
        // The reader ends at end of input and then queues "quit", so closing standard input ends
        // the session; as a daemon thread it does not keep the JVM alive.
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::put)
            lines.put("quit")
        }
        // Tells whatever feeds standard input that the activity is up and commands are accepted.
        println("ready")
        while (true) {
            // Between lines the main looper runs, so the server's frames reach the screen.
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
            // poll returns null after 50 ms without a line; idling then lets posted frames update
            // the screen while input is quiet.
            if (line == null) { idle(); continue }
            // Blank lines and lines starting with # are skipped without an "ok" reply.
            if (line.isEmpty() || line.startsWith("#")) continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            // Every number in the rest of the line, with non-numbers dropped: "drag 10 20 30 40"
            // gives [10, 20, 30, 40], while "tap Weiter" gives an empty list.
            val n = rest.split(' ').mapNotNull { it.toFloatOrNull() }
            // Any throwable, including an index error when a command has too few numbers, becomes
            // a "failed" line and the loop goes on.
            try {
                when (word) {
                    "type" -> rule.onNode(hasSetTextAction() and hasText(rest.substringBefore('='), substring = true))
                        .performTextReplacement(rest.substringAfter('='))
                    "tap" -> rule.onAllNodes(hasText(rest, substring = true))[0].performClick()
                    "touch" -> rule.onRoot().performTouchInput { click(px(n[0], n[1])) }
                    "drag" -> rule.onRoot().performTouchInput { swipe(px(n[0], n[1]), px(n[2], n[3]), 600) }
                    "pinch" -> rule.onRoot().performTouchInput {
                        // The two fingers start 40 dp either side of the centre and end at factor
                        // times that distance; a factor of 2 spreads them to 80 dp each side, and
                        // 0.5 brings them to 20 dp.
                        val c = px(n[0], n[1]); val d = Offset(40f * density, 0f)
                        pinch(c - d, c - d * n[2], c + d, c + d * n[2], 400)
                    }
                    "background" -> rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
                    "foreground" -> rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
                    "land", "port" -> {
                        // Changing the qualifiers alone does not reach the running activity;
                        // recreate builds it again with the new configuration.
                        RuntimeEnvironment.setQualifiers(if (word == "land") "w780dp-h411dp-land" else "w411dp-h780dp-port")
                        rule.activityRule.scenario.recreate()
                    }
                    "wait" -> {
                        // The default is 500 ms; the looper is idled every 20 ms, so frames still
                        // arrive during the wait.
                        val end = System.currentTimeMillis() + (n.firstOrNull() ?: 500f).toLong()
                        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
                    }
                    "print" -> { idle(); printTree(rule.onRoot().fetchSemanticsNode()) }
                    "shot" -> { idle(); screenshot(File(rest.ifBlank { "screen.png" })) }
                    "quit" -> return
                    else -> println("? type LABEL=TEXT | tap TEXT | touch X Y | drag X1 Y1 X2 Y2 | pinch X Y FACTOR | " +
                        "background | foreground | land | port | wait MS | print | shot FILE | quit")
                }
                // Idling after each command lets the screen settle before "ok" is printed, so the
                // next print or shot sees the result.
                idle()
                println("ok $word")
            } catch (e: Throwable) {
                // Only the first line of the message is printed, so each reply stays on one line.
                println("failed: $line: ${e.message?.lineSequence()?.first() ?: e}")
            }
        }
    }

    /**
     * Converts dp to pixels with the touch scope's density; at mdpi "touch 100 200" taps pixel
     * (100, 200).
     */
    private fun androidx.compose.ui.test.TouchInjectionScope.px(x: Float, y: Float) = Offset(x * density, y * density)

    /**
     * Under Robolectric the main looper runs only when idled; DriverClient posts its callbacks
     * there, so this must come before waiting for Compose to go idle.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    /** Each text on the screen with its centre in dp; switches and checkboxes with their state. */
    private fun printTree(node: SemanticsNode) {
        // Converts the centre from pixels to dp, in the same units that touch and drag take.
        val c = node.boundsInRoot.center / rule.density.density
        // Joins plain text and the content of a text field into one line and turns newlines into
        // spaces.
        val texts = (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ").replace('\n', ' ')
        val state = node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { " [$it]" } ?: ""
        val disabled = if (node.config.contains(SemanticsProperties.Disabled)) " (gesperrt)" else ""
        // A node with neither text nor toggle state prints nothing, but its children are still
        // visited.
        if (texts.isNotEmpty() || state.isNotEmpty()) println("  [${c.x.toInt()},${c.y.toInt()}] $texts$state$disabled")
        node.children.forEach(::printTree)
    }

    /**
     * Draws the decor view into an ARGB bitmap; the class's NATIVE graphics mode makes the drawing
     * produce real pixels.
     */
    private fun screenshot(file: File) = rule.activityRule.scenario.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
