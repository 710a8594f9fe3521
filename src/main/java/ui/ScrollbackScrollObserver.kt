package ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] for `(isScrolling, firstVisibleItemIndex, firstVisibleItemScrollOffset)` triples.
 *
 * While a scroll is in progress, and once more when it has just ended, [stickToBottom] is set
 * to whether the first item is visible with an offset within [stickToBottomThresholdPx].
 */
internal class ScrollbackScrollObserver(
    private val wasScrolling: Ref.BooleanRef,
    private val stickToBottomThresholdPx: Float,
    private val stickToBottom: MutableState<Boolean>,
) : FlowCollector<Triple<Boolean, Int, Int>> {
    override suspend fun emit(value: Triple<Boolean, Int, Int>) {
        val (isScrolling, index, offset) = value
        // Only scroll events and the single emission just after a scroll ends update the flag, so
        // index or offset changes while idle leave stickToBottom as it was.
        if (isScrolling || wasScrolling.element) {
            val atBottom = index == 0 && offset <= stickToBottomThresholdPx
            stickToBottom.value = atBottom
        }
        // Must run after the check, or the emission that ends a scroll would be skipped and the
        // settled position never recorded.
        wasScrolling.element = isScrolling
    }
}
