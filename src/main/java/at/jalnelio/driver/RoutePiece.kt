package at.jalnelio.driver

/** Ein Routenstück von `startMm` bis `endMm`, die Spur kurz davor bei `laneBefore` und kurz danach bei `laneAfter`. */
data class RoutePiece(
    val block: String, val color: String, val kind: String, val turnout: String, val position: String,
    val side: Int, val startMm: Float, val endMm: Float, val laneBefore: Float, val laneAfter: Float,
    val stubLane: Float,
    val selectable: Boolean,
    val settled: Boolean,
    val stubBlock: String,
    val signal: String,
    // Grenze ohne Melder zum Nachbarn.
    val noSensor: Boolean = false,
)
