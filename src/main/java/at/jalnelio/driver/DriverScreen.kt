/*
 * Draws the driver's screen in Compose: a top bar with train chips, an optional notice, a route
 * pane with HUD and zoom keys, and a control panel. Everything shown is read from UiState, and
 * every user action is passed to a DriverViewModel method, so the only local state is scroll state
 * and the slider's remembered callbacks. BoxWithConstraints picks the layout: in landscape, route
 * and controls sit side by side; in portrait, they are stacked and the controls get a fixed
 * height. The HUD and the controls appear only when selectedTrainNo matches a train in the list.
 */
package at.jalnelio.driver

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Background colour of the HALT button, kept apart from the theme colours so it stays red whatever
 * the scheme.
 */
private val HaltRed = Color(0xFFC62828)

/** Lokführer-Anzeige: Oberleiste, Strecke und Bedienelemente; Quer- und Hochformat. */
@Composable
fun DriverScreen(state: UiState, vm: DriverViewModel) {
    // This is null when no train is selected or the selected number is no longer in the list; then
    // the route pane is drawn without HUD or controls.
    val train = state.trains.find { it.trainNo == state.selectedTrainNo }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
    ) {
        // Measured after systemBarsPadding; a square area counts as portrait, not wide.
        val wide = maxWidth > maxHeight
        Column(Modifier.fillMaxSize()) {
            TopBar(state, vm)
            state.notice?.let { NoticeCard(it, vm) }

            // An empty train list wins over both layouts, so neither route nor controls are drawn.
            if (state.trains.isEmpty()) {
                // The "no loco released" card takes the place of route and controls when no trains
                // are listed.
                Card(Modifier.fillMaxWidth().padding(12.dp), content = ComposableSingletonsDriverScreenKt.noLocoCard)
            } else if (wide) {
                // weight(1f) inside the column gives this row the height left over after the top
                // bar and the optional notice card.
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    RoutePane(
                        train,
                        state,
                        vm,
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(8.dp),
                    )
                    if (train != null) {
                        // Controls take half the screen width but never less than 380dp. A 1000dp
                        // screen gives 500dp, while a 640dp screen gives 320dp, so 380dp is used;
                        // the route pane gets the rest through its weight.
                        val half = this@BoxWithConstraints.maxWidth / 2f
                        Controls(
                            train,
                            state,
                            vm,
                            Modifier
                                .width(if (half > 380.dp) half else 380.dp)
                                .fillMaxHeight(),
                        )
                    }
                }
            } else {
                RoutePane(
                    train,
                    state,
                    vm,
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                )
                // In portrait the controls are 270dp high, and the slider/HALT part gets half the
                // width minus 10dp. A 400dp screen gives 190dp, and the key column takes what is
                // left through its weight.
                if (train != null) Controls(
                    train,
                    state,
                    vm,
                    Modifier
                        .fillMaxWidth()
                        .height(270.dp),
                    throttleWidth = this@BoxWithConstraints.maxWidth / 2f - 10.dp,
                )
            }
        }
    }
}

// ─── Oberleiste ───────────────────────────────────────────────────────

@Composable
private fun TopBar(state: UiState, vm: DriverViewModel) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 8.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            // A blank label shows just "Lokführer", with no trailing dash.
            Text(
                if (state.label.isBlank()) "Lokführer" else "Lokführer – ${state.label}",
                style = MaterialTheme.typography.labelMedium,
            )
            val trains = state.trains
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are keyed by trainNo so items keep their identity when the list changes;
                // LazyRow requires these keys to be unique.
                items(trains, key = { it.trainNo }) { t ->
                    FilterChip(
                        selected = t.trainNo == state.selectedTrainNo,
                        onClick = { vm.select(t.trainNo) },
                        label = { Text(t.chipLabel) },
                    )
                }
            }
        }
        // The whole row is clickable so the caption toggles rotation too, while the checkbox hands
        // its new value straight to setRotate.
        Row(
            Modifier.clickable { vm.setRotate(!state.rotate) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(state.rotate, vm::setRotate)
            Text("mitdrehen", style = MaterialTheme.typography.bodyMedium)
        }
        OutlinedButton(vm::disconnect, contentPadding = PaddingValues(horizontal = 12.dp)) {
            Text("Trennen")
        }
    }
}

@Composable
private fun NoticeCard(text: String, vm: DriverViewModel) {
    // The card stays as long as state.notice is non-null; the OK button only reports the dismissal
    // to the view model.
    Card(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Row(
            Modifier.padding(start = 16.dp, end = 4.dp, top = 2.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
            TextButton(onClick = vm::dismissNotice) {
                Text(
                    "OK",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// ─── Streckenbereich (Render + HUD + Zoom) ────────────────────────────

@Composable
private fun RoutePane(
    train: DriverTrain?,
    state: UiState,
    vm: DriverViewModel,
    modifier: Modifier,
) {
    Box(modifier.clip(RoundedCornerShape(12.dp)), contentAlignment = Alignment.TopStart) {
        // The canvas draws the route for the selected train and the current horizon, and sends
        // turnout taps and pinch gestures back to the view model.
        RouteCanvas(
            data = state.route,
            trainNo = state.selectedTrainNo,
            horizon = state.horizonMm,
            rotate = state.rotate,
            onTapTurnout = vm::tapTurnout,
            onZoom = vm::pinchZoom,
            onZoomEnd = vm::pinchEnded,
            modifier = Modifier.fillMaxSize(),
        )
        // Overlays come after the canvas in the Box, so they are drawn on top of it; they are
        // shown only when a train is selected.
        if (train != null) {
            Column(Modifier.align(Alignment.TopStart).padding(10.dp)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("${train.speedKmh}", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                    Text(" km/h", color = Color.White, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(bottom = 6.dp))
                }
                Text(statusText(train), color = Color(0xFFB0BEC5), style = MaterialTheme.typography.bodySmall)
                val sub = listOf(train.locoName, if (train.block.isBlank()) "" else "Block ${train.block}")
                    .filter { it.isNotBlank() }.joinToString(" · ")
                if (sub.isNotBlank()) Text(sub, color = Color(0xFFB0BEC5), style = MaterialTheme.typography.bodySmall)
                // Warns that the train is driven from outside; the controls below are disabled or
                // replaced in the same case.
                if (train.externalDrive) Text(
                    "Extern gesteuert (z. B. WLAN-Maus)",
                    color = Color(0xFFFFB74D),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Zoom-Knöpfe
            Column(
                Modifier.align(Alignment.TopEnd).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The plus key passes a factor below 1 and the minus key one above 1; how the
                // factor changes the view is left to zoom.
                ZoomButton("+") { vm.zoom(0.7f) }
                ZoomButton("−") { vm.zoom(1.4f) }
            }
            // Converts horizonMm to metres with one decimal: divide by 100, round, divide by 10.
            // For example, 12345 mm gives 123.45, then 123, then 12.3 m.
            Text(
                "Sicht ${(state.horizonMm / 100f).roundToInt() / 10f} m",
                Modifier.align(Alignment.BottomStart).padding(8.dp),
                color = Color(0xFFB0BEC5),
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                "Gelbe Weiche antippen = stellen",
                Modifier.align(Alignment.BottomEnd).padding(8.dp),
                color = Color(0xFFB0BEC5),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun ZoomButton(label: String, onClick: () -> Unit) {
    Button(
        onClick,
        Modifier.size(44.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF37474F), contentColor = Color.White),
        contentPadding = PaddingValues(0.dp),
    ) { Text(label, fontSize = 22.sp) }
}

// ─── Bedienelemente ───────────────────────────────────────────────────

@Composable
private fun Controls(
    train: DriverTrain,
    state: UiState,
    vm: DriverViewModel,
    modifier: Modifier,
    throttleWidth: Dp? = null,
) {
    // Clamped to at least 1 so the slider range is never empty and VerticalSlider never divides by
    // zero. A maxSpeedKmh of 0 gives a range of 0 to 1.
    val vmax = train.maxSpeedKmh.coerceAtLeast(1)
    Row(
        modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Regler und HALT; im Hochformat mit fester Breite.
        Row(
            (if (throttleWidth != null) Modifier.width(throttleWidth) else Modifier.weight(1f))
                .fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
        // Regler + HALT
        if (train.externalDrive) {
            // With external drive, a card replaces both the throttle and HALT, so this app cannot
            // send speed commands.
            Card(
                Modifier.weight(1f).fillMaxHeight(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                content = ComposableSingletonsDriverScreenKt.externalDriveCard,
            )
        } else {
            Column(
                Modifier.width(84.dp).fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Target-speed mode shows the slider; the other mode shows the +, 0 and − level
                // keys.
                if (state.mode == ThrottleMode.TARGET_SPEED) {
                    Text(
                        "${state.sliderKmh.roundToInt()} km/h",
                        fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    )
                    // The value is clamped to the track range so a stored sliderKmh above a lower
                    // maximum still draws inside it; speed is clamped later by yOf.
                    VerticalSlider(
                        value = state.sliderKmh.coerceIn(0f, vmax.toFloat()),
                        maxSpeed = vmax.toFloat(),
                        speed = train.speedKmh.toFloat(),
                        onChange = vm::setSlider,
                        onFinished = vm::sliderReleased,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                } else {
                    Text(
                        "Stufe ${signed(state.level)}",
                        fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    )
                    // The plus and minus keys have weight 1 and the zero key 0.7, so zero is the
                    // shortest of the three.
                    Column(
                        Modifier.weight(1f).fillMaxWidth().padding(top = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Button(
                            { vm.changeLevel(1) },
                            Modifier.weight(1f).fillMaxWidth(),
                            contentPadding = PaddingValues(2.dp),
                        ) {
                            Text("+", fontSize = 22.sp)
                        }
                        OutlinedButton(
                            vm::zeroLevel,
                            Modifier.weight(0.7f).fillMaxWidth(),
                            contentPadding = PaddingValues(2.dp),
                        ) {
                            Text("0", fontSize = 22.sp)
                        }
                        Button(
                            { vm.changeLevel(-1) },
                            Modifier.weight(1f).fillMaxWidth(),
                            contentPadding = PaddingValues(2.dp),
                        ) {
                            Text("−", fontSize = 22.sp)
                        }
                    }
                }
            }
            // HALT takes the remaining width of the throttle row through its weight and fills its
            // full height.
            Button(
                vm::halt,
                Modifier.weight(1f).fillMaxHeight(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = HaltRed, contentColor = Color.White),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("HALT", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        }

        // Steuertasten und Funktionstasten, scrollbar.
        Column(
            (if (throttleWidth != null) Modifier.weight(1f) else Modifier.width(136.dp))
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Direction change is enabled only at exactly 0 km/h and when the train is not driven
            // externally.
            OutlinedButton(
                vm::reverse,
                Modifier.fillMaxWidth().height(56.dp),
                enabled = train.speedKmh == 0 && !train.externalDrive,
                contentPadding = PaddingValues(4.dp),
            ) {
                Text("Richtungswechsel", fontSize = 13.sp, lineHeight = 15.sp, textAlign = TextAlign.Center)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Kuppeln", fontSize = 15.sp)
                // The switch shows couplingMode and is locked while the train is driven
                // externally.
                Switch(
                    train.couplingMode,
                    vm::setCoupling,
                    enabled = !train.externalDrive,
                )
            }
            // The uncouple button is shown only when canUncouple is set, and it is enabled under
            // the same standstill condition as direction change.
            if (train.canUncouple) {
                OutlinedButton(
                    vm::uncouple,
                    Modifier.fillMaxWidth().height(48.dp),
                    enabled = train.speedKmh == 0 && !train.externalDrive,
                    contentPadding = PaddingValues(4.dp),
                ) {
                    Text("Abkuppeln", fontSize = 13.sp, lineHeight = 15.sp, textAlign = TextAlign.Center)
                }
            }
            // Toggles between the two throttle modes; the caption shows the current mode, not the
            // one that a tap selects.
            OutlinedButton(
                {
                    vm.setMode(
                        if (state.mode == ThrottleMode.TARGET_SPEED) ThrottleMode.ACCEL_LEVEL
                        else ThrottleMode.TARGET_SPEED,
                    )
                },
                Modifier.fillMaxWidth().height(48.dp),
                contentPadding = PaddingValues(4.dp),
            ) {
                Text(
                    if (state.mode == ThrottleMode.TARGET_SPEED) "Regler:\nSchieber" else "Regler:\nWippe",
                    fontSize = 14.sp, textAlign = TextAlign.Center,
                )
            }
            // Funktionstasten, je zwei pro Zeile.
            train.functions.chunked(2).forEach { rowFns ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each row holds one or two keys; the on state is looked up by function
                    // number.
                    rowFns.forEach { fn ->
                        FunctionKey(
                            fn,
                            on = train.isOn(fn.number),
                            enabled = !train.externalDrive,
                            vm = vm,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // An odd last key gets an empty partner cell so it stays at half width instead
                    // of stretching.
                    if (rowFns.size == 1) {
                        Box(Modifier.weight(1f)) // letzte Zelle frei
                    }
                }
            }
        }
    }
}

/**
 * Funktionstaste: Hintergrund zeigt den Schaltzustand, gesperrt wird die
 * Beschriftung blasser. Drücken und Loslassen gehen an das ViewModel.
 */
@Composable
private fun FunctionKey(fn: DriverFunction, on: Boolean, enabled: Boolean, vm: DriverViewModel, modifier: Modifier) {
    val shape = RoundedCornerShape(10.dp)
    // The filled primary background marks a key that is on; the text colour is chosen to contrast
    // with that background.
    val bg = if (on) MaterialTheme.colorScheme.primary else Color.Transparent
    val fg = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    // pointerInput restarts when the function number or enabled changes; while disabled, the block
    // installs no detector, so no press reaches the view model.
    Box(
        modifier
            .height(48.dp)
            .clip(shape)
            .background(bg)
            .border(
                width = 1.dp,
                color = if (enabled) MaterialTheme.colorScheme.outline
                        else MaterialTheme.colorScheme.outlineVariant,
                shape = shape,
            )
            .pointerInput(fn.number, enabled) {
                // The release runs whether tryAwaitRelease reports a release or a cancel, or the
                // gesture itself is cancelled, so every press is paired with a release.
                if (enabled) detectTapGestures(onPress = {
                    vm.functionKey(fn, true)
                    try { tryAwaitRelease() } finally { vm.functionKey(fn, false) }
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        // Symbol und Bezeichnung in einem Text.
        val label = (if (fn.symbol.isBlank()) "" else fn.symbol + " ") + fn.caption
        // The symbol is prefixed only when present, and the text is capped at two lines to fit the
        // 48dp key.
        Text(
            label,
            Modifier.padding(horizontal = 2.dp),
            color = if (enabled) fg else fg.copy(alpha = 0.4f),
            fontSize = 11.sp,
            maxLines = 2,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Senkrechter Schieberegler 0 … maxSpeed. Wert = Zieltempo, der Querstrich
 * zeigt das aktuelle Tempo.
 */
@Composable
private fun VerticalSlider(
    value: Float,
    maxSpeed: Float,
    speed: Float,
    onChange: (Float) -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gesture block restarts only when maxSpeed changes, so the callbacks are read through
    // updated state; this way every gesture calls the latest lambdas.
    val onChangeState = rememberUpdatedState(onChange)
    val onFinishState = rememberUpdatedState(onFinished)
    val track = MaterialTheme.colorScheme.surfaceVariant
    val fill = MaterialTheme.colorScheme.primary
    val tick = MaterialTheme.colorScheme.onSurface
    Canvas(
        modifier.pointerInput(maxSpeed) {
            // Tippen und Ziehen setzen den Wert; Loslassen meldet das Ende.
            awaitEachGesture {
                // This 24dp inset matches the one in the draw block, so a touch maps to the same
                // value where the handle is drawn.
                val pad = 24.dp.toPx()
                fun valueAt(y: Float): Float {
                    // Clamped to at least 1px so a view shorter than twice the inset cannot divide
                    // by zero or flip the scale.
                    val h = (size.height - 2 * pad).coerceAtLeast(1f)
                    // The top of the track maps to maxSpeed and the bottom to 0. At height 448px
                    // with pad 48px, h is 352; y = 224 gives 1 − 176/352 = 0.5, or 60 km/h at a
                    // maximum of 120.
                    return ((1f - (y - pad) / h) * maxSpeed).coerceIn(0f, maxSpeed)
                }
                // The down is consumed so parents do not take it as a scroll, and its value is
                // reported at once so a plain tap sets the speed.
                val down = awaitFirstDown()
                down.consume()
                onChangeState.value(valueAt(down.position.y))
                do {
                    val event = awaitPointerEvent()
                    // Only the first pointer is tracked; if its change is missing from an event,
                    // the loop ends at once.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (change.pressed) {
                        onChangeState.value(valueAt(change.position.y))
                        change.consume()
                    }
                } while (change.pressed)
                // Reached after release or after the tracked pointer disappears, which ends every
                // gesture with a single onFinished call.
                onFinishState.value()
            }
        },
    ) {
        val pad = 24.dp.toPx()
        val trackW = 22.dp.toPx()
        val h = (size.height - 2 * pad).coerceAtLeast(1f)
        val cx = size.width / 2f
        val left = cx - trackW / 2f
        // This is the inverse of valueAt, clamped to the track, so values outside 0 to maxSpeed
        // pin to the ends.
        fun yOf(v: Float) = pad + (1f - (v / maxSpeed).coerceIn(0f, 1f)) * h
        val yVal = yOf(value)
        val ySpeed = yOf(speed)
        drawRoundRect(track, Offset(left, pad), Size(trackW, h), CornerRadius(trackW / 2f))
        // The fill runs from the handle down to the track bottom, with height pad + h − yVal, so
        // it is empty at 0 and full at maxSpeed.
        drawRoundRect(fill, Offset(left, yVal), Size(trackW, pad + h - yVal), CornerRadius(trackW / 2f))
        // aktuelles Tempo
        drawLine(tick, Offset(cx - 30.dp.toPx(), ySpeed), Offset(cx + 30.dp.toPx(), ySpeed), 3.dp.toPx())
        // Griff
        drawCircle(fill, 22.dp.toPx(), Offset(cx, yVal))
        // The white dot on the handle marks the exact target position.
        drawCircle(Color.White, 8.dp.toPx(), Offset(cx, yVal))
    }
}

/**
 * Positive levels get an explicit plus sign: 3 gives "+3", −2 gives "-2" and 0 gives "0".
 */
private fun signed(level: Int) = if (level > 0) "+$level" else "$level"

private fun statusText(t: DriverTrain): String {
    // A non-blank wait reason takes precedence over the state name.
    if (t.waitReasonText.isNotBlank()) return t.waitReasonText
    // Known state names are shown in German, and the two waiting states share one text; any other
    // state is shown unchanged.
    return when (t.state) {
        "CRUISING" -> "Fährt"
        "BRAKING" -> "Bremst"
        "STOPPED" -> "Steht"
        "IN_STATION" -> "Im Bahnhof"
        "WAITING_AT_RED", "WAITING_AT_MANUAL_RED" -> "Wartet vor Halt zeigendem Signal"
        else -> t.state
    }
}
