/*
 * Gives a tiny color preview strip with no content or click handling, only a fixed size and a
 * solid fill.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Small horizontal bar drawn in the text color.
 */
@Composable
internal fun ColorSwatchBox(textColor: Color) {
    // A 10 by 2 dp box is wider than tall, so it reads as a short line.
    Box(
        modifier = Modifier
            .size(10.dp, 2.dp)
            .background(textColor)
    )
}
