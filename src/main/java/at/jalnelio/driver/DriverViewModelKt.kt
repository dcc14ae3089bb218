@file:JvmName("DriverViewModelKt")

package at.jalnelio.driver

/** Voreingestellte Blickweite in mm. */
const val DEFAULT_HORIZON_MM = 3_000f

/**
 * zoom and pinchZoom clamp to this range, so 3 000 × 10 gives 20 000.
 */
const val MIN_HORIZON_MM = 800f
const val MAX_HORIZON_MM = 20_000f
