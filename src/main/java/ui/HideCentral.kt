package ui

import androidx.compose.runtime.MutableState

/** Sets the show-central state to false. */
class HideCentral(
    private val showCentral: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Repeated calls are harmless; the state stays false.
        showCentral.value = false
    }
}
