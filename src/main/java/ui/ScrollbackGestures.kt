package ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.layout.LayoutCoordinates

import java.awt.Toolkit
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The pointer handler for the scrollback: primary press/drag selects text and
 * plain clicks activate links; a plain click that hits no link focuses the prompt.
 */
internal suspend fun PointerInputScope.detectScrollbackGestures(
    scrollbackFocus: FocusRequester,
    selectionState: ScrollbackSelectionState,
    coroutineScope: CoroutineScope,
    containerCoords: Array<LayoutCoordinates?>,
    partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    currentOnFocusInput: State<(() -> Unit)?>,
) {
    // Falls back to 500 ms when the desktop property is missing or not an Int. This one interval
    // governs both multi-click counting and the deferred link open.
    val multiClickInterval = (Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval") as? Int) ?: 500
    var lastPressTime = 0L
    var lastPressPos = Offset.Zero
    var clickCount = 0
    // A link click opens only after a beat, once the double-click interval has
    // passed: two quick clicks are a word selection, and the second click must
    // not fire a surprise link open in between.
    var pendingLinkOpen: Job? = null
    // One gesture per press; presses without the primary button are ignored.
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = true)
        val pressEvent = currentEvent
        if (!pressEvent.buttons.isPrimaryPressed) return@awaitEachGesture
        down.consume()
        // A click under way cancels any deferred link open — this press may
        // be a word selection in the making.
        pendingLinkOpen?.cancel()
        scrollbackFocus.requestFocus()

        // Click counting for multi-click selection. Two clicks make a double
        // click only when close together in both time and space.
        val withinClickInterval = down.uptimeMillis - lastPressTime <= multiClickInterval
        // touchSlop is both the double-click distance limit and the distance that turns a press
        // into a drag.
        val nearLastClick = (down.position - lastPressPos).getDistance() <= viewConfiguration.touchSlop
        // Every further close click keeps counting, so a fourth or later click still selects a
        // row, not a word.
        clickCount = if (withinClickInterval && nearLastClick) clickCount + 1 else 1
        lastPressTime = down.uptimeMillis
        lastPressPos = down.position

        val extending = pressEvent.keyboardModifiers.isShiftPressed
        val pressPos = hitTest(containerCoords, partLayouts, down.position)
        // A shift press extends the existing anchor; otherwise a multi-click
        // selects a word / row and a plain press anchors a fresh caret.
        val existingAnchor = selectionState.anchor
        val anchor = when {
            pressPos == null -> null
            // Shift with no existing anchor falls through to the multi-click or plain-press cases.
            extending && existingAnchor != null -> existingAnchor
            clickCount == 2 -> wordAt(partLayouts, pressPos)
            clickCount >= 3 -> rowAt(partLayouts, pressPos)
            else -> pressPos to pressPos
        }
        selectionState.anchor = anchor
        // A press that hits no text leaves the anchor null and clears any selection.
        if (pressPos != null) selectionState.extendTo(anchor, pressPos)
        else selectionState.clear()
        selectionState.isDragging = true

        var dragging = false
        var up: PointerInputChange? = null
        try {
            while (true) {
                val event = awaitPointerEvent()
                // If the pressed pointer is gone from the event, the loop ends with up still null,
                // and the click branch below is skipped.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!dragging && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                    dragging = true
                }
                // A scroll while the button is held extends the selection to whatever text now
                // lies under the pointer, even without a drag.
                if (dragging || event.type == PointerEventType.Scroll) {
                    hitTest(containerCoords, partLayouts, change.position)?.let {
                        selectionState.extendTo(anchor, it)
                    }
                }
                // Scroll events stay unconsumed so the list itself still scrolls.
                if (event.type != PointerEventType.Scroll) change.consume()
                if (!change.pressed) {
                    up = change
                    break
                }
            }
        } finally {
            // Runs even when the gesture is cancelled mid-press, so isDragging is never left true.
            selectionState.isDragging = false
        }

        // Only an undragged, unshifted single click whose release was seen counts as a click.
        if (up != null && !dragging && clickCount == 1 && !extending) {
            selectionState.clear()
            // Single clicks: activate a link if one was hit, otherwise focus
            // the prompt for typing.
            val url = urlAt(containerCoords, partLayouts, up.position)
            if (url != null) {
                pendingLinkOpen = coroutineScope.launch { openUrlAfterDelay(multiClickInterval, url) }
            } else {
                currentOnFocusInput.value?.invoke()
            }
        }
    }
}

/** Extend the anchored selection toward the hovered text position. */
private fun ScrollbackSelectionState.extendTo(anchor: Pair<TextPos, TextPos>?, pos: TextPos) {
    if (anchor != null) {
        val (anchorStart, anchorEnd) = anchor
        // Keeps the whole anchor range inside the selection. For example, word anchor (5, 9) with
        // pos 2 gives (2, 9), and with pos 12 gives (5, 12).
        select(minOf(anchorStart, pos), maxOf(anchorEnd, pos))
    }
}
