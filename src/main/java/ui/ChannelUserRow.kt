/*
 * Renders one entry of a lazy list of channel users as a text line showing the user's prefix
 * symbol and nick, in the window's chosen font family and size. A plain click fills the shared
 * input with a /msg command for that nick and moves focus to the input field. A long click or a
 * secondary-button press stores the user in the shared contextMenuUser state instead.
 */
package ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import data.ChannelUser
import data.WindowDisplaySettings

class ChannelUserRow(
    private val items: List<ChannelUser>,
    private val displaySettings: WindowDisplaySettings,
    private val textColor: Color,
    private val contextMenuUser: MutableState<ChannelUser?>,
    private val inputFocusRequester: FocusRequester,
    private val input: MutableState<TextFieldValue>
) {
    /**
     * Called once per row with an index into items, so the index must lie in 0 until items.size or
     * the lookup throws.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(_scope: LazyItemScope, index: Int) {
        val user = items[index]
        // The prefix symbol comes first, so prefix "+" with nick "ann" is shown as "+ann".
        val label = user.prefixSymbol + user.nick
        // Font family and size are read from displaySettings each time the row is composed.
        val family = AppFonts.familyFor(displaySettings.fontId)
        val fontSize = displaySettings.fontSize.sp
        // The click handler puts the cursor at target.length, after the trailing space, so typing
        // goes straight into the message: for nick "ann" the text is "/msg ann " and the cursor
        // sits at 9.
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
                .combinedClickable(
                    onLongClick = { contextMenuUser.value = user },
                    onClick = {
                        val target = "/msg ${user.nick} "
                        input.value = TextFieldValue(target, TextRange(target.length))
                        inputFocusRequester.requestFocus()
                    }
                )
                .pointerInput(user.nick) {
                    // Secondary (right) button press opens the context menu for this user
                    awaitPointerEventScope {
                        // Because pointerInput is keyed on the nick, this loop restarts when the
                        // row shows a different nick, and it ends only when the modifier leaves
                        // composition.
                        while (true) {
                            // Reading in the Initial pass sees the press before Main-pass
                            // handlers. Nothing is consumed, so the click handlers still get the
                            // event.
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            if (event.type == PointerEventType.Press &&
                                event.buttons.isSecondaryPressed
                            ) {
                                // The long click writes this same state, so both gestures pick the
                                // same user.
                                contextMenuUser.value = user
                            }
                        }
                    }
                },
            color = textColor,
            fontSize = fontSize,
            fontFamily = family
        )
    }
}
