/*
 * Runs the context-menu press tracker inside a pointer event scope, passing through the container
 * coordinates, part layouts and target row state.
 */
package ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

suspend fun PointerInputScope.awaitContextMenuPresses(
  containerCoords: Array<LayoutCoordinates?>,
  partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
  contextMenuRowSeq: MutableState<Long?>,
) {
  awaitPointerEventScope {
    trackContextMenuPress(containerCoords, partLayouts, contextMenuRowSeq)
  }
}
