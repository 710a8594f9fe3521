package ui

import androidx.compose.ui.text.font.FontFamily

/**
 * The fonts a window can use, by the id its settings keep. Each maps to a generic family the
 * machine already has, so nothing is bundled or fetched.
 */
object AppFonts {
    /** Font ids in the order the settings panel offers them, with their labels. */
    val choices = listOf("monospace" to "Monospace", "sans-serif" to "Sans serif", "serif" to "Serif")

    /** The family for [fontId]; an unknown id gets the default, monospace. */
    fun familyFor(fontId: String): FontFamily = when (fontId) {
        "sans-serif" -> FontFamily.SansSerif
        "serif" -> FontFamily.Serif
        else -> FontFamily.Monospace
    }
}
