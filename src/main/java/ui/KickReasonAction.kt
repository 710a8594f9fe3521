/*
 * When invoked, sets the shared row-reason state to the pair of "Kick" and this nick.
 */
package ui

import androidx.compose.runtime.MutableState

class KickReasonAction(
    private val nick: String,
    private val rowReason: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        rowReason.value = "Kick" to nick
    }
}
