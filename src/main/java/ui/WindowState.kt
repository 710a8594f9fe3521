/*
 * Ties windows to stored geometry and adjusts how they behave. rememberPersistentWindowState
 * builds a WindowState from saved bounds and writes every later position and size change back.
 * WindowSnapping rounds a window's size to whole dp whenever it changes, and TrayWindowBehavior
 * turns a minimise into a hide. The scrollback line gap is passed down through LocalLineGap, with
 * rememberLineGap supplying a window's value.
 */
package ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import data.WindowBounds
import data.WindowPrefsRepository
import kotlin.math.roundToInt

/**
 * A [WindowState] that starts from the geometry stored for [storageId] (the platform picks the
 * position until one is stored, [defaultSize] stands in for a missing size) and writes every move
 * and resize back through [WindowPrefsRepository.setWindowBounds].
 */
@Composable
fun rememberPersistentWindowState(
    prefsRepo: WindowPrefsRepository,
    storageId: String,
    defaultSize: DpSize
): WindowState {
    // The state is recreated only when storageId changes; a recomposition keeps the same one.
    val state = remember(storageId) {
        val bounds = prefsRepo.boundsFor(storageId)
        val x = bounds?.x
        val y = bounds?.y
        // A stored position needs both x and y, or the platform places the window. Width and
        // height fall back separately, so a stored width of 300 with no height gives 300 by the
        // default height.
        WindowState(
            position = if (x != null && y != null) WindowPosition(x.dp, y.dp) else WindowPosition.PlatformDefault,
            size = DpSize(bounds?.width?.dp ?: defaultSize.width, bounds?.height?.dp ?: defaultSize.height)
        )
    }
    // The watch restarts with the state. An unspecified position or size is stored as nulls, which
    // the code above reads back as missing.
    LaunchedEffect(state, storageId) {
        // The first value is the starting geometry; the repository skips writing it when unchanged.
        snapshotFlow { state.position to state.size }.collect { (position, size) ->
            prefsRepo.setWindowBounds(
                storageId,
                WindowBounds(
                    x = position.x.takeIf { position.isSpecified }?.value,
                    y = position.y.takeIf { position.isSpecified }?.value,
                    width = size.width.takeIf { it.isSpecified }?.value,
                    height = size.height.takeIf { it.isSpecified }?.value,
                )
            )
        }
    }
    return state
}

/** The gap between scrollback lines, handed down from the window to its scrollback. */
val LocalLineGap = compositionLocalOf { 0.dp }

/** The line gap of one window. */
@Composable
fun rememberLineGap(): Dp = remember { 4.dp }

/**
 * Keeps the window's size a whole number of dp, as the platform reports it after a resize, so a
 * stored or default size with fractions snaps too. The scrollback snaps its rows to whole lines
 * itself; a change of [lineGap] starts the watch anew.
 */
@Composable
fun WindowSnapping(windowState: WindowState, lineGap: Dp) {
    // lineGap serves only as a restart key; the body never reads it.
    LaunchedEffect(windowState, lineGap) {
        snapshotFlow { windowState.size }.collect { size ->
            if (!size.isSpecified) return@collect
            // For example, 800.4 by 600.6 becomes 800 by 601. The new size emits again but already
            // equals its snapped value, so no further write follows.
            val snapped = DpSize(size.width.value.roundToInt().dp, size.height.value.roundToInt().dp)
            if (snapped != size) windowState.size = snapped
        }
    }
}

/**
 * Minimising the window hides it instead: the minimised flag is reset and [onHide] runs, so the
 * window comes back in its normal state when it is shown again.
 */
@Composable
fun TrayWindowBehavior(frameWindowScope: FrameWindowScope, windowState: WindowState, onHide: () -> Unit) {
    // The collector keeps running across recompositions and calls whichever onHide was passed
    // last.
    val currentOnHide by rememberUpdatedState(onHide)
    LaunchedEffect(frameWindowScope, windowState) {
        snapshotFlow { windowState.isMinimized }.collect { minimized ->
            if (minimized) {
                // The flag is cleared before hiding, and the false this emits is ignored by the
                // if.
                windowState.isMinimized = false
                currentOnHide()
            }
        }
    }
}
