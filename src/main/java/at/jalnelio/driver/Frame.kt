package at.jalnelio.driver

import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin

/**
 * Rechnet Gleiskoordinaten aus [Geo] relativ zu [originX] in Bildschirmkoordinaten um und
 * dreht sie dabei um den Winkel alpha um den Bildkopf.
 */
internal class Frame(val g: Geo, val originX: Float, alpha: Float) {
    /**
     * Sine and cosine are computed once per Frame, because at and offset run for every point.
     */
    private val rc = cos(alpha); private val rs = sin(alpha)

    /** Bildschirmposition eines Punkts auf Spur [lane] in der Entfernung [distanceMm]. */
    fun at(lane: Float, distanceMm: Float): Offset {
        val wx = g.xOf(lane, distanceMm) - originX
        val wy = g.yOf(distanceMm) - g.headY
        // Rotation about the head point (w/2, headY). With alpha 0, x is w/2 + wx and y is
        // yOf(distanceMm) unchanged.
        return Offset(g.w / 2f + rc * wx - rs * wy, g.headY + wx * rs + wy * rc)
    }

    /** Punkt [p] um einen lokalen, mitgedrehten Versatz ([ox], [oy]) verschieben. */
    fun offset(p: Offset, ox: Float, oy: Float) =
        Offset(p.x + rc * ox - rs * oy, p.y + ox * rs + oy * rc)
}
