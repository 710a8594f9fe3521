/*
 * Lays out one window's display settings as a column of controls. Each control reports a change
 * through its own callback, and the shown choice is read back from displaySettings. Colours are
 * picked from swatch rows that report an index, and font sizes and fonts from clickable labels
 * that turn bold and underlined when current; the two switches are checkbox rows. The panel holds
 * no state itself, so a choice only appears once the caller updates displaySettings.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import data.PICKER_FONT_SIZES
import data.WindowDisplaySettings
import irc.mircPalette

/** Mention highlight colours offered, as ARGB; each is translucent so the row text stays readable. */
private val MENTION_HIGHLIGHT_CHOICES = listOf(0x40FFA100, 0x40FF0000, 0x4000FC00, 0x400000FC, 0x40FF00FF)

/**
 * One window's display settings, a control per callback: background alpha, text colour (the 16
 * mIRC colours), font size (the picker sizes), font, nick colours, mention highlight colour and
 * image previews. The current choice is marked with a [ColorSwatchBox] or shown in bold.
 */
@Composable
internal fun WindowSettingsPanel(
    displaySettings: WindowDisplaySettings,
    textColor: Color,
    onAlphaChange: (Float) -> Unit,
    onTextColorChange: (Int) -> Unit,
    onFontSizeChange: (Float) -> Unit,
    onFontChange: (String) -> Unit,
    onNickColorsToggle: (Boolean) -> Unit,
    onMentionHighlightColorChange: (Int) -> Unit,
    onShowImagePreviewsChange: (Boolean) -> Unit
) {
    // Every label uses one 12 sp style in the window's text colour; the font choices copy it with
    // their own family.
    val style = TextStyle(color = textColor, fontSize = 12.sp)
    Column(Modifier.width(300.dp).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Background opacity", style = style)
        // The Slider's default range of 0 to 1 is used, so alpha values are reported in that
        // range.
        Slider(value = displaySettings.backgroundAlpha, onValueChange = onAlphaChange)

        Text("Text colour", style = style)
        // The stored mIRC index marks the current swatch, and a click reports the palette index
        // rather than a colour.
        SwatchRow(mircPalette, displaySettings.textColorMircIndex, textColor) { onTextColorChange(it) }

        Text("Font size", style = style)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current size is matched by exact Float equality, so a size not in
            // PICKER_FONT_SIZES marks none; each label drops any fraction.
            PICKER_FONT_SIZES.forEach { size ->
                Choice(size.toInt().toString(), size == displaySettings.fontSize, style) { onFontSizeChange(size) }
            }
        }

        Text("Font", style = style)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppFonts.choices.forEach { (id, label) ->
                Choice(label, id == displaySettings.fontId, style.copy(fontFamily = AppFonts.familyFor(id))) {
                    onFontChange(id)
                }
            }
        }

        CheckRow("Nick colours", displaySettings.nickColorsEnabled, style, onNickColorsToggle)

        Text("Mention highlight", style = style)
        // indexOf gives -1 for a stored colour not among the choices, so then no swatch is marked;
        // a click maps the index back to its ARGB value before reporting it.
        SwatchRow(
            MENTION_HIGHLIGHT_CHOICES.map { Color(it) },
            MENTION_HIGHLIGHT_CHOICES.indexOf(displaySettings.mentionHighlightColorArgb),
            textColor
        ) { onMentionHighlightColorChange(MENTION_HIGHLIGHT_CHOICES[it]) }

        CheckRow("Image previews", displaySettings.showImagePreviews, style, onShowImagePreviewsChange)
    }
}

/** Colour boxes in a row; a click hands over the box's index, the [selected] one is underlined. */
@Composable
private fun SwatchRow(colors: List<Color>, selected: Int, textColor: Color, onSelect: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(1.dp)) {
        colors.forEachIndexed { index, color ->
            Column(
                Modifier.clickable { onSelect(index) }.padding(1.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Box(Modifier.size(14.dp).background(color).border(1.dp, Color.Gray))
                // Only the chosen index gets the ColorSwatchBox mark, drawn in the text colour; a
                // selected index of -1 marks nothing.
                if (index == selected) ColorSwatchBox(textColor)
            }
        }
    }
}

/** A clickable label, bold and underlined when [chosen]. */
@Composable
private fun Choice(label: String, chosen: Boolean, style: TextStyle, onClick: () -> Unit) {
    // The whole label text is the click target; the chosen one differs only by weight and
    // underline.
    Text(
        label,
        style = if (chosen) style.copy(fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline) else style,
        modifier = Modifier.clickable(onClick = onClick)
    )
}

/** A checkbox with its label; clicking either flips [checked]. */
@Composable
private fun CheckRow(label: String, checked: Boolean, style: TextStyle, onChange: (Boolean) -> Unit) {
    // The row and the checkbox both report the flipped value, since the checkbox's own new value
    // equals !checked.
    Row(Modifier.clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, style = style)
    }
}
