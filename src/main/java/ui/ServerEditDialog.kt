/*
 * Shows the add or edit server dialog and saves what it holds. ServerEditDialog keeps one
 * MutableState per field, seeded from the server being edited, and passes them with the callbacks
 * to ServerEditDialogContent, whose returned composable it invokes at once. Saving goes through
 * serverEditDialogSave, which reads those states, fills in defaults, writes the config to the
 * repository and then calls onSave. previewKeyHandler turns Tab into focus moves, and the label
 * values supply fixed text for the fields and buttons.
 */
package ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import data.ServerConfig
import data.ServerRepository

/**
 * The server edit dialog: empty for a new server when [existing] is null, else filled from it.
 * [onSave] gets the saved config; [onDismiss] closes the dialog without saving.
 */
@Composable
internal fun ServerEditDialog(
    repo: ServerRepository,
    existing: ServerConfig?,
    onDismiss: () -> Unit,
    onSave: (ServerConfig) -> Unit,
) {
    // Closing the window from its title bar runs onDismiss, the same as cancelling.
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(size = DpSize(460.dp, 640.dp)),
        title = if (existing == null) "Add server" else "Edit server",
    ) {
        // Keyed on the edited server, so the fields start from its values.
        val labelState = remember(existing) { mutableStateOf(existing?.label ?: "") }
        val hostState = remember(existing) { mutableStateOf(existing?.host ?: "") }
        // A new server starts at 6667 with TLS off; the TLS-dependent default for an unparsable
        // port is applied only when saving.
        val portState = remember(existing) { mutableStateOf(existing?.port?.toString() ?: "6667") }
        val useTlsState = remember(existing) { mutableStateOf(existing?.useTls ?: false) }
        val nickState = remember(existing) { mutableStateOf(existing?.nick ?: "") }
        val autoJoinState = remember(existing) { mutableStateOf(existing?.autoJoin ?: "") }
        val connectCommandsState = remember(existing) { mutableStateOf(existing?.connectCommands ?: "") }
        // The dialog's content is themed with a dark colour scheme here.
        MaterialTheme(colorScheme = darkColorScheme()) {
            // ServerEditDialogContent returns a composable lambda, which is called straight away
            // with the current focus manager and all the field states.
            ServerEditDialogContent(
                LocalFocusManager.current,
                labelState,
                hostState,
                portState,
                useTlsState,
                nickState,
                autoJoinState,
                connectCommandsState,
                onDismiss,
                repo,
                existing,
                onSave,
            )()
        }
    }
}

/**
 * Tab moves to the next field and Shift+Tab to the previous one, instead of the multi-line fields
 * taking the Tab as a character.
 */
internal fun previewKeyHandler(focusManager: FocusManager): (KeyEvent) -> Boolean = { event ->
    if (event.key == Key.Tab && event.type == KeyEventType.KeyDown) {
        // Only KeyDown is consumed; the matching KeyUp and every other key return false and reach
        // the field.
        focusManager.moveFocus(if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
        true
    } else {
        false
    }
}

/**
 * Fixed slot contents for the fields and buttons, each kept as a single lambda value rather than
 * one created per composition.
 */
internal val labelTextContent: @Composable () -> Unit = { Text("Label") }
internal val hostLabelContent: @Composable () -> Unit = { Text("Host") }
internal val portLabelContent: @Composable () -> Unit = { Text("Port") }
internal val nickLabelContent: @Composable () -> Unit = { Text("Nick") }
internal val autoJoinLabelContent: @Composable () -> Unit = { Text("Auto-join channels (comma or space separated)") }
internal val connectCommandsLabelContent: @Composable () -> Unit = { Text("Connect commands (one a line)") }
internal val connectCommandsPlaceholderContent: @Composable () -> Unit = { Text("PRIVMSG NickServ :IDENTIFY password") }
internal val dismissLabelContent: @Composable () -> Unit = { Text("Cancel") }
internal val saveLabelContent: @Composable () -> Unit = { Text("Save") }

/**
 * Builds the config from the dialog's fields, saves it through [repo] and hands it to [onSave].
 * A new server gets the id after the highest "sN" in use; an edited one keeps its id. A port that
 * is not a number falls back to the default (6697 with TLS, 6667 without); a blank label to the host.
 */
internal fun serverEditDialogSave(
    repo: ServerRepository,
    existing: ServerConfig?,
    onSave: (ServerConfig) -> Unit,
    hostState: MutableState<String>,
    labelState: MutableState<String>,
    portState: MutableState<String>,
    useTlsState: MutableState<Boolean>,
    nickState: MutableState<String>,
    autoJoinState: MutableState<String>,
    connectCommandsState: MutableState<String>,
) {
    // The host is trimmed once and reused as the label fallback, so a blank label becomes the
    // trimmed host.
    val host = hostState.value.trim()
    val useTls = useTlsState.value
    // This runs only for a new server: ids such as "s1" and "s7" give 7, while "x3" or "sfoo" are
    // ignored. With no usable id, highest is 0 before NextServerId.
    val id = existing?.id ?: run {
        val highest = repo.servers.value.mapNotNull { if (it.id.startsWith("s")) it.id.substring(1).toIntOrNull() else null }.maxOrNull() ?: 0
        "s${NextServerId(highest)}"
    }
    // A port of "abc" or blank gives 6697 with TLS and 6667 without. Connect commands keep their
    // whitespace and line breaks, while every other text field is trimmed.
    val config = ServerConfig(
        id = id,
        label = labelState.value.trim().ifBlank { host },
        host = host,
        port = portState.value.trim().toIntOrNull() ?: if (useTls) 6697 else 6667,
        useTls = useTls,
        nick = nickState.value.trim(),
        autoJoin = autoJoinState.value.trim(),
        connectCommands = connectCommandsState.value,
    )
    // The config is saved first and then handed to onSave; if repo.save throws, onSave is not
    // called.
    repo.save(config)
    onSave(config)
}
