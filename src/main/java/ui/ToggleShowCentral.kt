/*
 * Negates a Compose boolean state on each call, switching central visibility.
 */
package ui

import androidx.compose.runtime.MutableState

/** Flips the show-central state. */
class ToggleShowCentral(
    private val showCentral: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showCentral.value = !showCentral.value
    }
}
