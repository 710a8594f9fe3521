/*
 * Adapts the seven settings change handlers to WindowSettingsPanel by fixing its color argument to
 * Color.White.
 */
package ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import data.WindowDisplaySettings

/**
 * Arguments are forwarded by position, so their order must match WindowSettingsPanel's parameters,
 * with Color.White second.
 */
@Composable
internal fun WindowSettingsPanelContent(
    displaySettings: WindowDisplaySettings,
    onAlphaChange: (Float) -> Unit,
    onTextColorChange: (Int) -> Unit,
    onFontSizeChange: (Float) -> Unit,
    onFontChange: (String) -> Unit,
    onNickColorsToggle: (Boolean) -> Unit,
    onMentionHighlightColorChange: (Int) -> Unit,
    onShowImagePreviewsChange: (Boolean) -> Unit
) { WindowSettingsPanel(displaySettings, Color.White, onAlphaChange, onTextColorChange, onFontSizeChange, onFontChange, onNickColorsToggle, onMentionHighlightColorChange, onShowImagePreviewsChange) }
