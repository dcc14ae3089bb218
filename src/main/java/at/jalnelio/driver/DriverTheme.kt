package at.jalnelio.driver

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Schlichtes Material-3-Thema der App. */
@Composable
fun DriverTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
