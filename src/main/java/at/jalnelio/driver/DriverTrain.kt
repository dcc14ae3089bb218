package at.jalnelio.driver

/** Zugdaten für den Führerstand. */
data class DriverTrain(
    val trainNo: Int,
    val name: String,
    val dccAddress: String,
    val speedKmh: Int,
    val targetSpeedKmh: Int,
    val maxSpeedKmh: Int,
    val state: String,
    val waitReasonText: String,
    val couplingMode: Boolean,
    val canUncouple: Boolean,
    val externalDrive: Boolean = false,
    val block: String = "",
    val locoName: String = "",
    /** Bitmaske der aktiven Lokfunktionen (Bit n = Fn). */
    val functionMask: Int = 0,
    val functions: List<DriverFunction> = emptyList(),
) {
    /**
     * Falls back to "Zug <trainNo>" when the name is empty or only whitespace, so trainNo 42 with
     * a blank name gives "Zug 42"; chipLabel builds on this title.
     */
    val title: String get() = name.ifBlank { "Zug $trainNo" }
    /** true, wenn die Funktion F0–F28 laut Bitmaske eingeschaltet ist. */
    fun isOn(function: Int) = function in 0..28 && (functionMask shr function) and 1 == 1
    /** Titel, gefolgt von der DCC-Adresse, sofern eine gesetzt ist. */
    val chipLabel: String get() = if (dccAddress.isBlank()) title else "$title · $dccAddress"
}
