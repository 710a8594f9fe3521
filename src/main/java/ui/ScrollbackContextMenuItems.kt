package ui

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import data.IrcMessage
import data.MessageKind
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the list of [ContextMenuItem]s shown for the scrollback.
 *
 * "Copy" is offered when a selection exists, otherwise "Copy line" when a row was clicked;
 * "Select all" is always present. For chat, action, notice and join rows with a sender,
 * the items returned by [userActions] for that sender are appended.
 */
internal class ScrollbackContextMenuItems(
    private val selectionState: ScrollbackSelectionState,
    private val userActions: ((String) -> List<ContextMenuItem>)?,
    private val contextMenuRowSeq: MutableState<Long?>,
    private val coroutineScope: CoroutineScope,
    private val currentMessages: State<List<IrcMessage>>,
    private val timeFormat: SimpleDateFormat,
    private val textColor: Color,
    private val messages: List<IrcMessage>,
) : () -> List<ContextMenuItem> {
    override fun invoke(): List<ContextMenuItem> {
        // The clicked row's seq is read once, so every item built here refers to the same row even
        // if the state changes later.
        val rowSeq = contextMenuRowSeq.value
        // The row is matched by seq, not by position; an unknown seq gives a null row, which
        // leaves only "Select all".
        val row = if (rowSeq != null) messages.firstOrNull { it.seq == rowSeq } else null
        val nick = row?.sender
        return buildList {
            // An existing selection takes precedence, so "Copy line" appears only when nothing is
            // selected.
            if (selectionState.selection != null) {
                add(
                    ContextMenuItem("Copy") { copySelection(selectionState, coroutineScope, currentMessages, timeFormat, textColor) },
                )
            } else if (rowSeq != null) {
                add(
                    ContextMenuItem("Copy line") {
                        // The lambda captures the seq rather than the row, and copyRow is also
                        // given the current messages.
                        copyRow(coroutineScope, currentMessages, timeFormat, textColor, rowSeq)
                    },
                )
            }
            add(
                ContextMenuItem("Select all") { selectAll(selectionState, currentMessages, textColor) },
            )
            // nick is null when no row matched or the row has no sender; other kinds get no sender
            // actions.
            if (userActions != null && nick != null &&
                (
                    row?.kind == MessageKind.CHAT ||
                        row?.kind == MessageKind.ACTION ||
                        row?.kind == MessageKind.NOTICE ||
                        row?.kind == MessageKind.JOIN
                    )
            ) {
                // Sender actions always come after "Select all".
                addAll(userActions(nick))
            }
        }
    }
}
