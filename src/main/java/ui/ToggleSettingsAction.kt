/*
 * Builds a handler that flips a shared Boolean state on each call.
 */
package ui

import androidx.compose.runtime.MutableState

internal fun ToggleSettingsAction(showSettings: MutableState<Boolean>): () -> Unit = {
    showSettings.value = !showSettings.value
}
