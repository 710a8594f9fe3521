/*
 * Renders the user-list toggle's person icon at 16 dp in the caller's tint; it holds no state and
 * handles no clicks itself.
 */
package ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Icon for toggling user-list visibility.
 */
@Composable
internal fun ToggleUserListIcon(textColor: Color) {
    // The content description labels the icon for accessibility services.
    Icon(
        imageVector = Icons.Default.Person,
        contentDescription = "Toggle user list",
        modifier = Modifier.size(16.dp),
        tint = textColor
    )
}
