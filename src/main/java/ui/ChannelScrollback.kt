/*
 * Shows a channel's messages, newest first in a reversed view, with line heights rounded to whole
 * pixels. The box is cut to a whole number of lines. mentionsNick matches the nick
 * case-insensitively only when no letter, digit or underscore touches it: with nick "bob", "hi
 * bob!" and "@bob" match, "bobby" does not. A scroll observer updates stickToBottom from the list
 * state, and each new newest message scrolls back to index 0 only while that flag holds.
 * Rendering, selection and the context menu are handed to ScrollbackContent and
 * ScrollbackContextMenuItems with the shared state built here.
 */
package ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import data.IrcMessage
import data.WindowDisplaySettings
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.ceil

/**
 * Whether [text] holds [nick] as a whole word, ignoring case; an empty nick never matches.
 */
internal fun mentionsNick(text: String, nick: String): Boolean =
    nick.isNotEmpty() &&
        Regex("(?<![\\p{L}\\p{N}_])" + Regex.escape(nick) + "(?![\\p{L}\\p{N}_])", RegexOption.IGNORE_CASE)
            .containsMatchIn(text)

/**
 * The message log of a channel window: the scrollback with its context menu (copy, select all and
 * [userActions] for a row's sender), filling the space it is given in whole lines, and kept at
 * the newest message while scrolled to the bottom.
 */
@Composable
internal fun ChannelScrollback(
    messages: List<IrcMessage>,
    displaySettings: WindowDisplaySettings,
    textColor: Color,
    fontFamily: FontFamily,
    ownNick: String,
    userActions: ((String) -> List<ContextMenuItem>)?,
    onFocusInput: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The font size plus the window's line gap, in a whole number of pixels, so rows and the box
    // can be snapped to exact lines.
    val lineGap = LocalLineGap.current
    // Example: 13sp at density 1.5 is 19.5px; a 2dp gap adds 3px, and ceil(22.5) gives 23.
    val lineHeightPx = with(density) { ceil(displaySettings.fontSize.sp.toPx() + lineGap.toPx()).toInt() }
    // The line height comes from the rounded pixels, so every text line is exactly lineHeightPx
    // tall.
    val textStyle = TextStyle(
        color = textColor,
        fontFamily = fontFamily,
        fontSize = displaySettings.fontSize.sp,
        lineHeight = with(density) { lineHeightPx.toSp() },
    )
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val stickToBottom = remember { mutableStateOf(true) }
    // Within one line of the newest message still counts as being at the bottom.
    val stickToBottomThresholdPx = lineHeightPx.toFloat()
    val scrollbackFocus = remember { FocusRequester() }
    // A one-slot array is not snapshot state, so storing coordinates in it never triggers
    // recomposition.
    val containerCoords = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // A plain map kept for the composable's lifetime; its changes are not observed by Compose.
    val partLayouts = remember { HashMap<Pair<Long, Int>, PartLayout>() }
    val contextMenuRowSeq = remember { mutableStateOf<Long?>(null) }
    val selectionState = remember { ScrollbackSelectionState() }
    // Long-lived handlers read these holders, so they always see the latest callback and message
    // list.
    val currentOnFocusInput = rememberUpdatedState<(() -> Unit)?>(onFocusInput)
    val currentMessages = rememberUpdatedState(messages)
    // Created once and reused for every row's time.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Rebuilt only when a new messages list arrives.
    val reversedMessages = remember(messages) { messages.asReversed() }
    // Keyed on ownNick, so a nick change builds a fresh check.
    val isMention = remember(ownNick) { { text: String -> mentionsNick(text, ownNick) } }

    // Keyed on listState, so the collector starts once and keeps its BooleanRef across scrolls.
    LaunchedEffect(listState) {
        snapshotFlow {
            Triple(listState.isScrollInProgress, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
        }.collect(ScrollbackScrollObserver(Ref.BooleanRef(), stickToBottomThresholdPx, stickToBottom))
    }
    // Index 0 of the reversed list is the newest message.
    LaunchedEffect(messages.lastOrNull()?.seq) {
        // The effect is keyed on the newest seq, so it runs once per new message and not on other
        // recompositions.
        if (stickToBottom.value) listState.scrollToItem(0)
    }

    BoxWithConstraints(modifier) {
        // Integer division drops a partial line: 500px with 23px lines gives 21 lines, or 483px.
        val snappedHeight = with(density) { (constraints.maxHeight / lineHeightPx * lineHeightPx).toDp() }
        ContextMenuArea(
            items = ScrollbackContextMenuItems(
                selectionState, userActions, contextMenuRowSeq, coroutineScope,
                currentMessages, timeFormat, textColor, messages,
            ),
        ) {
            // The content is built from the shared state and then invoked directly.
            ScrollbackContent(
                snappedHeight, scrollbackFocus, containerCoords, coroutineScope, stickToBottom, listState,
                stickToBottomThresholdPx, partLayouts, contextMenuRowSeq, selectionState, currentOnFocusInput,
                currentMessages, timeFormat, textColor, reversedMessages, isMention, displaySettings,
                lineHeightPx, textStyle, selectionState.selection,
            )()
        }
    }
}
