package at.jalnelio.driver

/** Eine Lok-Funktion. */
data class DriverFunction(
    val number: Int,
    val symbol: String,
    val label: String,
    /** true = Moment-Taste (Horn/Pfiff), false = schaltet dauerhaft um. */
    val momentary: Boolean,
) {
    /** Beschriftung "F<Nummer>", mit dem Label dahinter, sofern eines gesetzt ist. */
    val caption: String get() = if (label.isBlank()) "F$number" else "F$number $label"
}
