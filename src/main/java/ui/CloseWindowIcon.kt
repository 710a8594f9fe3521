/*
 * Renders the close-window icon at 16 dp, the same size used by the Tune, Person and Settings
 * icons, tinted by the caller.
 */
package ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Icon for closing the window.
 */
@Composable
internal fun CloseWindowIcon(textColor: Color) {
    // The tint replaces the icon's own color, so it follows whatever text color the window passes
    // in.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close window",
        modifier = Modifier.size(16.dp),
        tint = textColor
    )
}
