package at.jalnelio.driver

/** Ein anderer Zug auf der Route: Nummer, Abstand und Spur. */
data class RouteOther(val trainNo: Int, val distanceMm: Float, val lane: Float)
