/*
 * Draws the chosen train's route on a Compose Canvas and turns taps and pinches on it into
 * callbacks. RouteCanvas takes a rotation target from Geo and eases it with an Animatable. The
 * draw pass and the tap handler each build a Frame from a Geo and the current animation value, so
 * tap targets are computed the way the symbols were placed. drawRoute paints in layers, each later
 * one on top: dashed stubs, track bands with block names, turnouts, signals, other trains, the
 * open end and the own train's head.
 */
package at.jalnelio.driver

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.hypot
import kotlin.math.max

/* Farben der Fahrweg-Ansicht. */
private val ASPHALT = Color(0xFF1B2631)
private val STUB_LINE = Color(0xFF607D8B)
private val STUB_TEXT = Color(0xFF90A4AF)
private val LABEL_TEXT = Color(0xFFB0BEC5)
private val TURNOUT_SELECTABLE = Color(0xFFFFFF00)
private val TURNOUT_FIXED = Color(0xFF90A4AF)

/**
 * Unknown keys fall back to the same grey that signalColor uses for unknown aspects.
 */
private fun blockColor(key: String) = when (key) {
    "free" -> Color(0xFFCFD8DC)
    "reservedMine" -> Color(0xFFFFB74D)
    "reservedOther" -> Color(0xFFFFF176)
    "occupiedMine" -> Color(0xFFFF9800)
    "occupiedOther" -> Color(0xFFE53935)
    "unexpected" -> Color(0xFFAB47BC)
    else -> Color(0xFF78909C)
}

/**
 * SHUNT uses the same red as RED; drawRoute tells them apart by a white dot drawn over it.
 */
private fun signalColor(aspect: String) = when (aspect) {
    "RED" -> Color(0xFFF44336)
    "GREEN" -> Color(0xFF4CAF50)
    "YELLOW" -> Color(0xFFFFC107)
    "SHUNT" -> Color(0xFFF44336)
    else -> Color(0xFF78909C)
}

/** Tap-Ziele: stellbare Weichen am Weichenanfang und am Ende des Stumpfgleises. */
private fun turnoutHits(route: RouteData, fr: Frame): List<Hit> {
    // Gives each selectable FACING turnout two targets with the same id, one at the turnout start
    // and one at the stub end, so a tap near either selects it.
    val out = mutableListOf<Hit>()
    route.pieces.forEach { p ->
        if (p.kind != "FACING" || !p.selectable || p.turnout.isEmpty()) return@forEach
        // Skips pieces that end at or behind 0 and pieces that start past the horizon, so
        // off-screen turnouts cannot be hit.
        if (p.endMm <= 0 || p.startMm > fr.g.horizon) return@forEach
        out.add(Hit(p.turnout, fr.at(p.laneBefore, max(p.startMm, 0f))))
        // Must match the stub end in drawRoute: a piece from 1000 to 1400 mm gets its stub drawn
        // to 1400 + 400 × 0.25 = 1500 mm.
        val stubEnd = p.endMm + (p.endMm - p.startMm) * 0.25f
        out.add(Hit(p.turnout, fr.at(p.stubLane, stubEnd)))
    }
    return out
}

/**
 * Fahrweg-Ansicht des gewählten Zuges. Bei [rotate] wird die Ansicht nach der
 * Streckenrichtung gedreht. Tippen auf eine stellbare Weiche meldet sie über
 * [onTapTurnout]; Pinch-Zoom wird über [onZoom] und [onZoomEnd] gemeldet.
 */
@Composable
fun RouteCanvas(
    data: RouteData?,
    trainNo: Int?,
    horizon: Float,
    rotate: Boolean,
    onTapTurnout: (String) -> Unit,
    onZoom: (Float) -> Unit,
    onZoomEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // pointerInput(Unit) never restarts its block, so the gesture lambdas read data, horizon and
    // callbacks through these updated states instead of the stale first values.
    val density = LocalDensity.current.density
    val dataUS = rememberUpdatedState(data)
    val horizonUS = rememberUpdatedState(horizon)
    val tapUS = rememberUpdatedState(onTapTurnout)
    val zoomUS = rememberUpdatedState(onZoom)
    val zoomEndUS = rememberUpdatedState(onZoomEnd)
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    val anim = remember { Animatable(0f) }
    // A plain array holds the last train number so that writing it does not trigger recomposition;
    // MIN_VALUE makes the first run always snap.
    val lastTrain = remember { intArrayOf(Int.MIN_VALUE) }
    BoxWithConstraints(modifier) {
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        // Drehung nur bei eingeschaltetem Mitdrehen und bekannter Zugposition
        val target = if (data != null && data.hasPosition && w > 40f && h > 40f && rotate)
            // The same size guard of 40 px as the draw pass keeps Geo from being built for a
            // layout too small to draw into.
            Geo(w, h, horizon, density).rotation(data).second else 0f
        // Keyed on target and train, so any change cancels the running animation and starts toward
        // the new angle; a null train counts as -1.
        LaunchedEffect(target, trainNo ?: -1) {
            // Bei Zugwechsel sofort springen, sonst weich nachdrehen
            if (lastTrain[0] != (trainNo ?: -1)) {
                lastTrain[0] = trainNo ?: -1
                anim.snapTo(target)
            } else {
                anim.animateTo(target, tween(450, easing = FastOutSlowInEasing))
            }
        }
        val gestureMod = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Pinch: Kehrwert des Zoomfaktors an onZoom melden
                awaitEachGesture {
                    // requireUnconsumed = false lets this handler start even when another handler
                    // has already consumed the down.
                    awaitFirstDown(requireUnconsumed = false)
                    var zoomed = false
                    do {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.count { it.pressed }
                        if (pressed >= 2) {
                            val zoom = event.calculateZoom()
                            if (zoom != 1f && zoom > 0f) {
                                // The reciprocal is reported, so spreading the fingers by 1.25
                                // gives onZoom(0.8) and pinching in gives values above 1.
                                zoomUS.value(1f / zoom)
                                // Moved pointers are consumed only once a zoom is reported, so a
                                // pinch is marked consumed for other pointer handlers.
                                event.changes.forEach { if (it.positionChanged()) it.consume() }
                                zoomed = true
                            }
                        }
                    } while (event.changes.any { it.pressed })
                    // onZoomEnd fires once, after every finger is up, and only if at least one
                    // zoom step was reported.
                    if (zoomed) zoomEndUS.value()
                }
            }
            .pointerInput(Unit) {
                // Tippen wählt die nächstgelegene Weiche im Umkreis von 40 dp
                detectTapGestures { tap ->
                    val route = dataUS.value
                    if (route == null || !route.hasPosition) return@detectTapGestures
                    val geo = Geo(size.width.toFloat(), size.height.toFloat(), horizonUS.value, density)
                    // Uses anim.value at tap time, so during a rotation the targets follow the
                    // angle currently on screen.
                    val fr = Frame(geo, geo.rotation(route).first, anim.value)
                    val targets = turnoutHits(route, fr)
                    fun d(t: Hit) = hypot(t.pos.x - tap.x, t.pos.y - tap.y)
                    val nearest = targets.minByOrNull { d(it) } ?: return@detectTapGestures
                    // The radius scales with density: at density 2.75 a tap must land within 110
                    // px of the nearest target.
                    if (d(nearest) <= 40f * density) tapUS.value(nearest.id)
                }
            }
        Canvas(gestureMod) {
            drawRect(ASPHALT)
            when {
                // Order matters: a missing train wins over missing data, and both win over a
                // missing position.
                trainNo == null -> drawCentered(this, paint, "Kein Zug gewählt", density)
                data == null -> drawCentered(this, paint, "Fahrweg wird geladen …", density)
                !data.hasPosition -> drawCentered(this, paint, "Der Zug hat keine Position", density)
                // Below 41 px in either direction only the asphalt background is drawn.
                size.width > 40f && size.height > 40f -> {
                    val g = Geo(size.width, size.height, horizon, density)
                    val fr = Frame(g, g.rotation(data).first, anim.value)
                    drawRoute(this, data, trainNo, g, fr, paint)
                }
            }
        }
    }
}

private fun drawText(
    d: DrawScope, paint: Paint, s: String, x: Float, y: Float, sizePx: Float,
    color: Color, bold: Boolean, align: Paint.Align,
) {
    paint.color = color.toArgb()
    paint.textSize = sizePx
    paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    paint.textAlign = align
    // Ascent is negative and descent positive, so with ascent -30 and descent 8 the baseline moves
    // to y + 11 and the glyphs center vertically on y.
    val yy = y - (paint.descent() + paint.ascent()) / 2f // Grundlinie auf Mitte
    d.drawContext.canvas.nativeCanvas.drawText(s, x, yy, paint)
}

private fun drawCentered(d: DrawScope, paint: Paint, s: String, density: Float) {
    drawText(d, paint, s, d.size.width / 2f, d.size.height / 2f, 16f * density, LABEL_TEXT, false, Paint.Align.CENTER)
}

private fun drawPolygon(d: DrawScope, pts: List<Offset>, fill: Color, stroke: Color, width: Float) {
    val path = Path().apply {
        // The first point starts the path and each later point adds an edge; close() joins the
        // last point back to the first.
        pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
        close()
    }
    // Fill is drawn before the outline so the stroke stays visible on top.
    d.drawPath(path, fill)
    d.drawPath(path, stroke, style = Stroke(width))
}

private fun drawRoute(
    d: DrawScope, route: RouteData, trainNo: Int, g: Geo, fr: Frame, paint: Paint,
) {
    val px = g.d
    val horizon = g.horizon
    val pieces = route.pieces

    // Stumpfgleise gestrichelt, mit Blockbezeichnung
    val leftAlign = Paint.Align.LEFT
    val rightAlign = Paint.Align.RIGHT
    for (q in pieces) {
        // Stubs are drawn from the turnout start to a point one quarter of the piece length beyond
        // its end, matching the tap targets in turnoutHits.
        if (q.kind != "FACING" || q.endMm <= 0) continue
        val s1 = max(q.startMm, 0f)
        val p1 = fr.at(q.laneBefore, s1)
        val stubEnd = q.endMm + (q.endMm - q.startMm) * 0.25f
        val p2 = fr.at(q.stubLane, stubEnd)
        d.drawLine(
            STUB_LINE, p1, p2, strokeWidth = 5f * px * g.scale(s1),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f * px, 5f * px), 0f),
        )
        if (q.stubBlock.isNotEmpty() && q.startMm <= horizon) {
            // The label goes on whichever side the stub end lies relative to the through lane,
            // left-aligned when the stub bends right and right-aligned when it bends left.
            val side = if (p2.x >= fr.at(q.laneAfter, stubEnd).x) 1 else -1
            drawText(d, paint, q.stubBlock, p2.x + side * 9f * px, p2.y, 11f * px,
                STUB_TEXT, true, if (side > 0) leftAlign else rightAlign)
        }
    }

    // Gleisbänder in zehn Stücken, perspektivisch verjüngt; Abschnitte ohne Sensor gepunktet
    var prev: String? = null
    var prevQ: RoutePiece? = null
    for (q in pieces) {
        val color = blockColor(q.color)
        val steps = 10
        for (i in 0 until steps) {
            val t0 = i.toFloat() / steps
            val t1 = (i + 1).toFloat() / steps
            // Each piece is cut into ten parts with lane and distance interpolated linearly, so a
            // piece from 0 to 2000 mm draws parts of 200 mm each that drift evenly from laneBefore
            // to laneAfter.
            val aS = q.startMm + (q.endMm - q.startMm) * t0
            val aE = q.startMm + (q.endMm - q.startMm) * t1
            val lN = q.laneBefore + (q.laneAfter - q.laneBefore) * t0
            val lF = q.laneBefore + (q.laneAfter - q.laneBefore) * t1
            // Each part takes its width from the scale at its near end, so bands narrow step by
            // step with distance.
            val width = 9f * px * g.scale(max(aS, 0f))
            // A 0.01 dash with a round cap draws dots. The off interval spans the dot width plus
            // a gap of 70% of it.
            if (q.noSensor) {
                d.drawLine(
                    color, fr.at(lN, aS), fr.at(lF, aE), width * 0.8f, StrokeCap.Round,
                    PathEffect.dashPathEffect(floatArrayOf(0.01f, width * 0.8f * 1.7f), 0f),
                )
            } else {
                d.drawLine(color, fr.at(lN, aS), fr.at(lF, aE), strokeWidth = width)
            }
        }
        // Blockname einmal je Block; hinter einer spitz befahrenen Weiche fett weiß
        // und auf der dem Stumpfgleis abgewandten Seite
        if (q.block != prev && q.endMm > 0) {
            val s1 = max(q.startMm, 0f) + 20f
            val after = prevQ?.kind == "FACING"
            var side = -1
            if (after) {
                val fq = prevQ!!
                val se = fq.endMm + (fq.endMm - fq.startMm) * 0.25f
                // The sign is flipped so the block name sits on the side away from the preceding
                // stub; without a preceding FACING piece it stays on the left.
                side = -(if (fr.at(fq.stubLane, se).x >= fr.at(fq.laneAfter, se).x) 1 else -1)
            }
            val lane = q.laneBefore
            drawText(d, paint, q.block, fr.at(lane, s1).x + side * 12f * px,
                fr.at(lane, s1).y, (if (after) 11f else 10f) * px,
                if (after) Color.White else LABEL_TEXT, after,
                if (side < 0) rightAlign else leftAlign)
        }
        prev = q.block
        prevQ = q
    }

    // Weichen — Symbol und Bezeichnung
    for (q in pieces) {
        // Turnouts are drawn for any piece kind, but only FACING ones get the large yellow symbol
        // and position text.
        if (q.turnout.isEmpty() || q.endMm <= 0 || q.startMm > horizon) continue
        val p = fr.at(q.laneBefore, max(q.startMm, 0f))
        val sel = q.kind == "FACING"
        val rr = (if (sel) 9f else 5f) * px
        // Turnouts that are not settled are drawn at half opacity.
        val alpha = if (q.settled) 1f else 0.5f
        val fill = if (sel) TURNOUT_SELECTABLE else TURNOUT_FIXED
        d.drawCircle(fill, rr, p, alpha = alpha)
        d.drawCircle(Color.Black, rr, p, alpha = alpha, style = Stroke(1.5f * px))
        // Only a DIVERGING position shows a side: negative is left, positive right, zero the plain
        // branch word; every other position reads as straight.
        val pos = if (q.position == "DIVERGING") when {
            q.side < 0 -> "links"
            q.side > 0 -> "rechts"
            else -> "Abzweig"
        } else "gerade"
        drawText(d, paint, q.turnout + (if (sel) "  " + pos else ""), p.x + rr + 6f * px, p.y,
            (if (sel) 12f else 10f) * px, Color.White, sel, leftAlign)
    }

    // Signale am Ende des Gleisstücks
    for (q in pieces) {
        if (q.signal.isEmpty()) continue
        val p = fr.at(q.laneAfter, q.endMm)
        val s = g.scale(q.endMm)
        // A crossbar ±12 px scaled by distance marks the signal point, with the aspect lamp 16
        // scaled px to its side at a fixed 5 px radius.
        d.drawLine(Color(0xFFECEFF1), fr.offset(p, -12f * px * s, 0f),
            fr.offset(p, 12f * px * s, 0f), strokeWidth = 1f * px)
        d.drawCircle(signalColor(q.signal), 5f * px, fr.offset(p, 16f * px * s, 0f))
        if (q.signal == "SHUNT") {
            d.drawCircle(Color.White, 2f * px, fr.offset(p, 16f * px * s, 0f))
        }
    }

    // andere Züge — Kasten mit Zugnummer
    route.others.forEach { o ->
        val s = g.scale(o.distanceMm)
        val p = fr.at(o.lane, o.distanceMm)
        // The box spans 28 × 36 px at scale 1 and shrinks with distance; its label never drops
        // below 9 px.
        val half = 14f * px * s
        val depth = 18f * px * s
        val pts = listOf(
            fr.offset(p, -half, -depth), fr.offset(p, half, -depth),
            fr.offset(p, half, depth), fr.offset(p, -half, depth),
        )
        drawPolygon(d, pts, Color(0xFF5C6BC0), Color.White, 1.5f * px)
        drawText(d, paint, "Z${o.trainNo}", p.x, p.y, max(9f * px, 11f * px * s),
            Color.White, true, Paint.Align.CENTER)
    }

    // offenes Ende hinter dem letzten Gleisstück
    if (route.openEnd && pieces.isNotEmpty()) {
        val q = pieces[pieces.size - 1]
        // The red end bar is drawn only when the last piece ends within the horizon.
        if (q.endMm <= horizon) {
            val p = fr.at(q.laneAfter, q.endMm)
            d.drawLine(Color(0xFFE53935), fr.offset(p, -22f * px, 0f),
                fr.offset(p, 22f * px, 0f), strokeWidth = 6f * px)
        }
    }

    // Fahrzeugkopf + Zugkennzeichen
    val cx = g.w / 2f; val cy = g.headY; val w = 30f * px; val h = 50f * px
    // The head is anchored at headY and extends 50 px downward, with an upward triangle at its top
    // and the train number below it.
    d.drawRoundRect(Color(0xFF1565C0), Offset(cx - w / 2f, cy), Size(w, h), CornerRadius(8f * px))
    d.drawRoundRect(Color.White, Offset(cx - w / 2f, cy), Size(w, h),
        CornerRadius(8f * px), style = Stroke(2f * px))
    d.drawPath(Path().apply {
        moveTo(cx - 10f * px, cy + 14f * px); lineTo(cx + 10f * px, cy + 14f * px)
        lineTo(cx, cy + 2f * px); close()
    }, Color.White)
    drawText(d, paint, "Z$trainNo", cx, cy + 32f * px, 12f * px, Color.White, true,
        Paint.Align.CENTER)
}
