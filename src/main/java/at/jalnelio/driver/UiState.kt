package at.jalnelio.driver

/** Gesamter UI-Zustand in einem Objekt. */
data class UiState(
    val phase: Phase = Phase.LOGIN,
    val host: String = "",
    val port: String = "31023",
    val pin: String = "",
    val error: String? = null,

    val label: String = "",
    val trains: List<DriverTrain> = emptyList(),
    val selectedTrainNo: Int? = null,
    val mode: ThrottleMode = ThrottleMode.TARGET_SPEED,
    val sliderKmh: Float = 0f,
    val level: Int = 0,
    val notice: String? = null,

    /** Streckenzustand. */
    val route: RouteData? = null,

    /** Anzeige: Streckenhorizont in mm und Drehung. */
    val horizonMm: Float = DEFAULT_HORIZON_MM,
    val rotate: Boolean = true,
)
