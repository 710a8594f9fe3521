package ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

private val LINE     = Color.Unspecified

/** A single-line text field with a square border. Line breaks are stripped
 *  from the input; an optional [onEnter] runs when Enter is pressed. */
@Composable
private fun SquareField(
    value: String,
    onValueChange: (String) -> Unit,
    style: TextStyle,
    modifier: Modifier = Modifier,
    onEnter: (() -> Unit)? = null,
) {
    val caretBrush = SolidColor(Color.White)   // white cursor
    // Line breaks are stripped before the caller sees the value, so caller state never holds them.
    // When onEnter is null, no key handler is attached.
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.replace("\r", "").replace("\n", "")) },
        modifier = modifier
            .border(1.dp, LINE)
            .padding(horizontal = 6.dp, vertical = 6.dp)
            .let { m ->
                if (onEnter == null) m else m.onPreviewKeyEvent { ev ->
                    if (ev.type == KeyEventType.KeyDown && ev.key == Key.Enter) {
                        // Only KeyDown counts, so one press runs onEnter once and not again on
                        // KeyUp. Returning true consumes Enter in the preview pass, before the
                        // field sees it. Other keys return false and reach the field.
                        onEnter(); true
                    } else false
                }
            },
        textStyle = style,
        singleLine = true,
        cursorBrush = caretBrush,
    )
}
