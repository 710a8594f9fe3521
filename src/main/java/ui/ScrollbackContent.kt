/*
 * Draws the message scrollback as a fixed-height, focusable box that takes pointer and key input
 * and holds a reverse-layout lazy list of message rows. The box writes its layout coordinates into
 * the shared containerCoords array, and the message rows fill the shared partLayouts map. The
 * pointer handlers read both of these to map pointer positions to message parts for context menus
 * and selection. The key handler works on the selection state and the latest message list, and
 * focus can be handed to the input through currentOnFocusInputState.
 */
package ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import data.IrcMessage
import data.WindowDisplaySettings
import java.text.SimpleDateFormat
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope

/**
 * The scrollback feed content: a focusable box that handles pointer and key
 * input around the reversed message list.
 */
internal class ScrollbackContent(
    private val snappedHeight: Dp,
    private val scrollbackFocus: FocusRequester,
    private val containerCoords: Array<LayoutCoordinates?>,
    private val coroutineScope: CoroutineScope,
    private val stickToBottomState: MutableState<Boolean>,
    private val listState: LazyListState,
    private val stickToBottomThresholdPx: Float,
    private val partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    private val contextMenuRowSeqState: MutableState<Long?>,
    private val selectionState: ScrollbackSelectionState,
    private val currentOnFocusInputState: State<(() -> Unit)?>,
    private val currentMessagesState: State<List<IrcMessage>>,
    private val timeFormat: SimpleDateFormat,
    private val textColor: Color,
    private val reversedMessages: List<IrcMessage>,
    private val isMention: (String) -> Boolean,
    private val displaySettings: WindowDisplaySettings,
    private val lineHeightPx: Int,
    private val textStyle: TextStyle,
    private val selection: TextSelection?,
) : @Composable (() -> Unit) {

    /**
     * Builds the whole tree from constructor values on each composition; apart from the State and
     * MutableState holders, those values change only when a new ScrollbackContent is created.
     */
    @Composable
    override operator fun invoke() {
        // Each pointerInput uses the constant key Unit, so its handler coroutine is not restarted
        // on recomposition and keeps the values it captured first; values that must stay current
        // reach it through State holders. focusRequester comes before focusable so that
        // scrollbackFocus is attached to this focus target and can move focus to the box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(snappedHeight)
                .onGloballyPositioned(ScrollbackContainerCoords(containerCoords))
                .pointerHoverIcon(PointerIcon.Text)
                .pointerInput(Unit) { stickToBottomOnScroll(coroutineScope, stickToBottomState, listState, stickToBottomThresholdPx) }
                .pointerInput(Unit) { awaitContextMenuPresses(containerCoords, partLayouts, contextMenuRowSeqState) }
                .pointerInput(Unit) { detectScrollbackGestures(scrollbackFocus, selectionState, coroutineScope, containerCoords, partLayouts, currentOnFocusInputState) }
                .onKeyEvent(ScrollbackKeyHandler(selectionState, coroutineScope, currentMessagesState, timeFormat, textColor, currentOnFocusInputState))
                .focusRequester(scrollbackFocus)
                .focusable(),
        ) {
            // With reverseLayout, item 0 of reversedMessages sits at the bottom edge and later
            // items stack upward. Scroll offset zero is therefore the bottom of the feed, which
            // the stick-to-bottom handler measures against. Each row gets the whole list and its
            // index rather than just the message.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp),
                reverseLayout = true
            ) {
                // MessageSeqSelector ties scroll position and remembered item state to the message rather
                // than its index; keys must be unique, as LazyColumn throws on duplicates.
                itemsIndexed(
                    reversedMessages,
                    key = { _, msg -> MessageSeqSelector(msg) }
                ) { index, _ ->
                    MessageRowContent(
                        reversedMessages, timeFormat, textColor,
                        isMention, displaySettings, lineHeightPx,
                        partLayouts, textStyle, selection,
                    )(this, index)
                }
            }
        }
    }
}
