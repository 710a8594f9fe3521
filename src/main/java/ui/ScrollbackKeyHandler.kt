/*
 * Maps key-down events in the scrollback to actions: Ctrl+C or Ctrl+Insert copies the selection,
 * Ctrl+A selects all messages, Escape clears a selection, and a printable key without Ctrl or Alt
 * moves focus to the input. The Boolean result tells Compose whether the key was handled; false
 * lets it keep propagating.
 */
package ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

import data.IrcMessage

import java.text.SimpleDateFormat

import kotlinx.coroutines.CoroutineScope

/**
 * Messages and the focus callback are read through State, so each key press sees their latest
 * values without rebuilding the handler.
 */
internal class ScrollbackKeyHandler(
    private val selectionState: ScrollbackSelectionState,
    private val coroutineScope: CoroutineScope,
    private val currentMessages: State<List<IrcMessage>>,
    private val timeFormat: SimpleDateFormat,
    private val textColor: Color,
    private val currentOnFocusInput: State<(() -> Unit)?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // The character the key produces, used to tell typing apart from
        // other keys.
        val charCode = event.utf16CodePoint
        return when {
            event.isCtrlPressed && (event.key == Key.C || event.key == Key.Insert) -> {
                copySelection(selectionState, coroutineScope, currentMessages, timeFormat, textColor)
            }
            event.isCtrlPressed && event.key == Key.A -> {
                selectAll(selectionState, currentMessages, textColor)
                true
            }
            // Escape counts as handled only when there is a selection; otherwise it returns false
            // for other handlers.
            event.key == Key.Escape && selectionState.selection != null -> {
                selectionState.clear()
                true
            }
            // Control codes below 32 and DEL (127) are excluded, so 'a' (97) moves focus to the
            // input but Tab (9) does not.
            !event.isCtrlPressed && !event.isAltPressed &&
                charCode in 32..0xFFFE && charCode != 127 -> {
                currentOnFocusInput.value?.invoke()
                false // the key still goes to the now-focused field
            }
            else -> false
        }
    }
}
