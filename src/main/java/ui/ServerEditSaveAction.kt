/*
 * Wraps the save step in a no-argument function object for a button's onClick. The object captures
 * the state holders rather than their values, so each call passes whatever the fields hold at
 * click time.
 */
package ui

import androidx.compose.runtime.MutableState
import data.ServerConfig
import data.ServerRepository

/** Runs the server edit dialog's save with the dialog's current field states. */
internal class ServerEditSaveAction(
    private val repo: ServerRepository,
    private val existing: ServerConfig?,
    private val onSave: (ServerConfig) -> Unit,
    private val hostState: MutableState<String>,
    private val labelState: MutableState<String>,
    private val portState: MutableState<String>,
    private val useTlsState: MutableState<Boolean>,
    private val nickState: MutableState<String>,
    private val autoJoinState: MutableState<String>,
    private val connectCommandsState: MutableState<String>,
) : () -> Unit {
    /**
     * Arguments go by position, host before label, unlike the dialog's order.
     */
    override fun invoke() =
        serverEditDialogSave(
            repo,
            existing,
            onSave,
            hostState,
            labelState,
            portState,
            useTlsState,
            nickState,
            autoJoinState,
            connectCommandsState,
        )
}
