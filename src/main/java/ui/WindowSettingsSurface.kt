/*
 * Wraps the settings panel content in a Material3 Surface, which draws a themed background behind
 * it; every argument passes straight through.
 */
package ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import data.WindowDisplaySettings

@Composable
internal fun WindowSettingsSurface(
    displaySettings: WindowDisplaySettings,
    onAlphaChange: (Float) -> Unit,
    onTextColorChange: (Int) -> Unit,
    onFontSizeChange: (Float) -> Unit,
    onFontChange: (String) -> Unit,
    onNickColorsToggle: (Boolean) -> Unit,
    onMentionHighlightColorChange: (Int) -> Unit,
    onShowImagePreviewsChange: (Boolean) -> Unit
) {
    // Handlers are passed by position, and several share a type (two Float, two Int, two Boolean),
    // so a swapped pair would still compile.
    Surface { WindowSettingsPanelContent(displaySettings, onAlphaChange, onTextColorChange, onFontSizeChange, onFontChange, onNickColorsToggle, onMentionHighlightColorChange, onShowImagePreviewsChange) }
}
