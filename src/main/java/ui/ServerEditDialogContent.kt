package ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import data.ServerConfig
import data.ServerRepository

/** Content of the server edit dialog: a surface with default styling holding the edit form. */
private class ServerEditDialogContent(
    private val focusManager: FocusManager,
    private val labelState: MutableState<String>,
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
    private val useTlsState: MutableState<Boolean>,
    private val nickState: MutableState<String>,
    private val autoJoinState: MutableState<String>,
    private val onConnectCommandsState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val repo: ServerRepository,
    private val existing: ServerConfig?,
    private val onSave: (ServerConfig) -> Unit,
) {
    /**
     * The applier target restricts this to UI-node composition, matching the Surface it emits.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    operator fun invoke() {
        Surface {
            // The trailing call composes the form inside the Surface's content lambda, so it draws
            // on that surface; a new holder is built on each recomposition.
            ServerEditDialogSurfaceContent(
                focusManager,
                labelState,
                hostState,
                portState,
                useTlsState,
                nickState,
                autoJoinState,
                onConnectCommandsState,
                onDismiss,
                repo,
                existing,
                onSave,
            )()
        }
    }
}
