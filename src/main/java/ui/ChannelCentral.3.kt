package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * ARGB value with opaque alpha.
 */
private val LINE = 0xFF888888L

/** Builds a ban mask from user input; a bare nick becomes `nick!*@*`. */
private fun banMaskFrom(input: String): String {
    val t = input.trim()
    // Input containing '!', '@', '$' or ':' is taken as a complete mask and returned only trimmed,
    // so "bob" becomes "bob!*@*" while "*@host" stays as is.
    if (t.contains('!') || t.contains('@') || t.contains('$') || t.contains(':')) return t
    return "$t!*@*"
}

// ---------- small square UI widgets ----------

@Composable
private fun Section(title: String, style: TextStyle) {
    Spacer(Modifier.height(16.dp))
    Text(title, style = style)
    Spacer(Modifier.height(4.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color(LINE)))
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun SquareButton(
    label: String,
    style: TextStyle,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When disabled, clicks are ignored and the border and label are dimmed.
    Box(
        Modifier.border(1.dp, if (enabled) Color.White else Color.White.copy(alpha = .25f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = style.copy(color = if (enabled) Color.White else Color.White.copy(alpha = .35f)))
    }
}

@Composable
private fun SquareCheck(checked: Boolean) {
    Box(
        Modifier.size(14.dp).border(1.dp, Color.White).padding(3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Padding of 3dp inside the 14dp box leaves an 8dp filled square when checked.
        if (checked) Box(Modifier.fillMaxSize().background(Color.White))
    }
}
