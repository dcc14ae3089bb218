/*
 * Holds an id string together with an immutable screen Offset.
 */
package at.jalnelio.driver

import androidx.compose.ui.geometry.Offset

internal class Hit(val id: String, val pos: Offset)
