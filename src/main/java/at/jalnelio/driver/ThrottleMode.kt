package at.jalnelio.driver

/** Fahrregler-Modus: Zielgeschwindigkeit vorgeben oder mit Beschleunigungsstufen arbeiten. */
enum class ThrottleMode { TARGET_SPEED, ACCEL_LEVEL }
