package ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps [stickToBottom] in sync with scroll-wheel events, observed in the
 * [PointerEventPass.Initial] pass.
 *
 * A negative scroll delta detaches from the bottom immediately. A positive scroll delta
 * waits 200 ms and then re-reads the position from [listState]: if the first item is visible
 * with an offset within [stickToBottomThresholdPx], stick-to-bottom is re-engaged,
 * otherwise it is cleared.
 */
internal suspend fun PointerInputScope.stickToBottomOnScroll(
    coroutineScope: CoroutineScope,
    stickToBottom: MutableState<Boolean>,
    listState: LazyListState,
    stickToBottomThresholdPx: Float,
) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees wheel events before child elements handle them.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Scroll) continue
            // Only the first change's delta counts; with no change it is 0, and the event is
            // ignored.
            val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
            if (dy < 0f) {
                stickToBottom.value = false
            } else if (dy > 0f) {
                // Launched so the loop keeps receiving events; each positive event starts its own
                // check, and the last one to finish sets the flag.
                coroutineScope.launch {
                    // Waiting lets the scroll land in listState before its position is read.
                    delay(200L)
                    val atBottom = listState.firstVisibleItemIndex == 0 &&
                        listState.firstVisibleItemScrollOffset <= stickToBottomThresholdPx
                    stickToBottom.value = atBottom
                }
            }
        }
    }
}
