/*
 * When invoked, sets the shared row-reason state to the pair of "Kick"... no: the pair of "Ban"
 * and this nick.
 */
package ui

import androidx.compose.runtime.MutableState

class BanReasonAction(
    private val nick: String,
    private val rowReason: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        rowReason.value = "Ban" to nick
    }
}
