/*
 * Watches pointer events without end and, on each secondary-button press, stores the seq of the
 * row under the pointer in shared state.
 */
package ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.layout.LayoutCoordinates

suspend fun AwaitPointerEventScope.trackContextMenuPress(
    containerCoords: Array<LayoutCoordinates?>,
    partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    contextMenuRowSeq: MutableState<Long?>,
) {
    while (true) {
        // The Initial pass sees each event before child nodes can consume it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            val pos = event.changes.firstOrNull()?.position
            // This is null when the event has no changes or the hit test finds no row.
            val seq =
                pos?.let { p ->
                    messageScrollbackHitTest(containerCoords, partLayouts, p)?.seq
                }
            // A null seq is also written, clearing any earlier target.
            contextMenuRowSeq.value = seq
        }
    }
}
