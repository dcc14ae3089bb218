package at.jalnelio.driver

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Bildschirmgeometrie der Fahrbahn: rechnet Spur und Distanz (mm) in Pixel um. */
internal class Geo(
    /**
     * Dimensions in px; d scales the fixed pixel margins below.
     */
    val w: Float, val h: Float, val horizon: Float, val d: Float,
) {
    /** Bildschirm-y der eigenen Lok (Distanz 0). */
    val headY = h - 66f * d
    /** Pixel je mm über den ganzen Horizont. */
    val pxPerMm = (headY - 28f * d) / horizon
    /** Spurbreite in px am Lok‑Niveau – höchstens ein Neuntel der Breite. */
    val laneWidth = min(64f * d, w / 9f)

    /** Größenfaktor je Distanz: 1 bei der Lok, 0,55 am Horizont. */
    fun scale(distanceMm: Float): Float = 1f - (distanceMm / horizon).coerceIn(0f, 1f) * 0.45f

    /** Bildschirm-x zur Spur `lane` in Distanz `distanceMm` (mm, 0=Lok). */
    fun xOf(lane: Float, distanceMm: Float): Float = w / 2f + lane * laneWidth * scale(distanceMm)

    /** Bildschirm-y zur Distanz: vor der Lok zum Horizont hin gestaucht, dahinter linear. */
    fun yOf(distanceMm: Float): Float {
        // Distance is clamped to 0..horizon, then curved: x = 0.5 gives 1 − 0.5^1.35 ≈ 0.61, so y
        // lies about 61 % of the way up.
        val f = (1f - (1f - min(1f, max(0f, distanceMm) / horizon)).pow(1.35f)) * horizon
        // Negative distances, behind the loco, skip the curve and land below headY.
        return headY - (if (distanceMm < 0f) distanceMm else f) * pxPerMm
    }

    /** Bildschirm-x der Route auf Lokhöhe und Neigung (Bogenmaß) des Stücks,
     *  das die Lok gerade befährt; ohne Spurwechsel ist die Neigung 0. */
    fun rotation(route: RouteData): Pair<Float, Float> {
        if (route.pieces.isEmpty()) return w / 2f to 0f
        // Takes the first piece that still reaches ahead of the loco, else the first piece.
        val piece = route.pieces.firstOrNull { it.endMm > 0f } ?: route.pieces[0]
        val span = piece.endMm - piece.startMm
        if (span <= 0f) return w / 2f to 0f
        // Share of the piece already passed at the loco; startMm is negative while the loco is
        // inside it.
        val t = (-piece.startMm / span).coerceIn(0f, 1f)
        val x0 = xOf(piece.laneBefore + (piece.laneAfter - piece.laneBefore) * t, 0f)
        if (piece.laneBefore == piece.laneAfter) return x0 to 0f
        val xA = xOf(piece.laneBefore, piece.startMm)
        val yA = yOf(piece.startMm)
        val xB = xOf(piece.laneAfter, piece.endMm)
        val yB = yOf(piece.endMm)
        // Zero-length segments would give atan2 no direction. Angle is measured from vertical,
        // with y growing downward.
        val angle = if (hypot((xB - xA).toDouble(), (yB - yA).toDouble()).toFloat() >= 1e-6f)
                -atan2((xB - xA).toDouble(), -(yB - yA).toDouble()).toFloat()
                else 0f
        return x0 to angle
    }
}
