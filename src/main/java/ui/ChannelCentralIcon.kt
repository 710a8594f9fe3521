/*
 * Draws the Channel Central entry icon as a fixed 16 dp Material icon whose color comes entirely
 * from the caller's tint.
 */
package ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

/**
 * Tune icon for Channel Central.
 */
@Composable
internal fun ChannelCentralIcon(textColor: Color) {
    // The content description gives accessibility services a label, since the icon shows no text
    // of its own.
    Icon(
        Icons.Default.Tune,
        contentDescription = "Channel Central (modes and bans)",
        modifier = Modifier.size(16.dp),
        tint = textColor
    )
}
