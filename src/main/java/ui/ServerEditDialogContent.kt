/*
 * Builds the server edit dialog's form in two layers: the outer class wraps everything in a
 * Surface and forwards its constructor arguments, in order, to the inner class, which lays out the
 * fields and buttons. Every field reads and writes a MutableState that the caller owns, so typed
 * text survives recomposition and is the same state the save action later reads. Each
 * recomposition of the outer invoke builds a new inner instance and invokes it at once, and
 * neither class keeps any state of its own.
 */
package ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import data.ServerConfig
import data.ServerRepository

/** Content of the server edit dialog: a surface with default styling holding the edit form. */
internal class ServerEditDialogContent(
    private val focusManager: FocusManager,
    private val labelState: MutableState<String>,
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
    private val useTlsState: MutableState<Boolean>,
    private val nickState: MutableState<String>,
    private val autoJoinState: MutableState<String>,
    private val connectCommandsState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val repo: ServerRepository,
    private val existing: ServerConfig?,
    private val onSave: (ServerConfig) -> Unit,
) {
    /**
     * The inner content object is rebuilt on every recomposition, which is harmless because all
     * form values live in the passed states rather than in either class.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    operator fun invoke() {
        Surface {
            ServerEditDialogSurfaceContent(
                focusManager,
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
 * Arguments arrive by position from the outer class; labelState, hostState, portState and the
 * other String states share one type, so swapping two of them here would still compile and wire a
 * field to the wrong state.
 */
class ServerEditDialogSurfaceContent(
    private val focusManager: FocusManager,
    private val labelState: MutableState<String>,
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
    private val useTlsState: MutableState<Boolean>,
    private val nickState: MutableState<String>,
    private val autoJoinState: MutableState<String>,
    private val connectCommandsState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val repository: ServerRepository,
    private val existing: ServerConfig?,
    private val onSave: (ServerConfig) -> Unit
) {
    @Composable
    operator fun invoke() {
        // The outer column fills the dialog, with 16 dp padding inside, and stacks the scrolling
        // fields above the button row.
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            // weight(1f) gives the scrolling column all the height left after the buttons, so
            // Cancel and Save stay visible when the fields overflow. The preview key handler sits
            // on this column, so it sees key events from any field inside before that field does.
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                .onPreviewKeyEvent(previewKeyHandler(focusManager))) {
                // Each onValueChange stores the raw text as typed, with no trimming or checks, so
                // whatever cleanup exists must happen on save.
                OutlinedTextField(
                    value = labelState.value, onValueChange = { labelState.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = labelTextContent, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = hostState.value, onValueChange = { hostState.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = hostLabelContent, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(6.dp))
                // Port is held as free text with the default keyboard, so this field accepts
                // non-digit input.
                OutlinedTextField(
                    value = portState.value, onValueChange = { portState.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = portLabelContent, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(6.dp))
                // No spacer follows this row, so the nick field sits directly under the checkbox.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = useTlsState.value, onCheckedChange = { useTlsState.value = it }
                    )
                    Text("Use TLS")
                }
                OutlinedTextField(
                    value = nickState.value, onValueChange = { nickState.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = nickLabelContent, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = autoJoinState.value, onValueChange = { autoJoinState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = autoJoinLabelContent,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(6.dp))
                // Only this last field uses ImeAction.Done while all earlier fields use Next;
                // minLines = 3 keeps room for several commands.
                OutlinedTextField(
                    value = connectCommandsState.value, onValueChange = { connectCommandsState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = connectCommandsLabelContent,
                    placeholder = connectCommandsPlaceholderContent,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    minLines = 3
                )
                Text(
                    "Saved and sent automatically every time you connect, once the server finishes sending its " +
                            "MOTD and before auto-join. Stored encrypted with your Windows login (DPAPI), so " +
                            "another account on this PC can't read them.",
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The button row sits outside the scrolling column, so it is never scrolled out of
            // view.
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Cancel calls onDismiss as is and leaves the states untouched. Save gets a new
                // ServerEditSaveAction on each recomposition, but that action reads the states
                // only when clicked; its enabled flag uses isNotBlank, so a host of "  " still
                // keeps Save disabled.
                TextButton(onClick = onDismiss) { dismissLabelContent() }
                // Saving is only possible once a host has been entered
                TextButton(onClick = ServerEditSaveAction(repository, existing, onSave, hostState, labelState, portState, useTlsState, nickState, autoJoinState, connectCommandsState), enabled = hostState.value.isNotBlank()) { saveLabelContent() }
            }
        }
    }
}
