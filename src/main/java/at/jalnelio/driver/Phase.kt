/*
 * Declares three phases, ordered LOGIN, CONNECTING, then DRIVING.
 */
package at.jalnelio.driver

enum class Phase { LOGIN, CONNECTING, DRIVING }
