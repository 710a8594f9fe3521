package data

/** Display settings of one window; the defaults are those [WindowPrefsRepository] falls back to. */
data class WindowDisplaySettings(
    val backgroundAlpha: Float = 0.85f,
    val textColorMircIndex: Int = 0,
    val fontSize: Float = 14f,
    val fontId: String = "monospace",
    val showUserList: Boolean = true,
    val mentionHighlightColorArgb: Int = 0x40FFA100,
    val nickColorsEnabled: Boolean = true,
    val showImagePreviews: Boolean = false,
)

/** A window's last position and size; null where it is not known. */
data class WindowBounds(
    val x: Float? = null,
    val y: Float? = null,
    val width: Float? = null,
    val height: Float? = null,
)

/** The font sizes the settings panel offers. */
val PICKER_FONT_SIZES = listOf(10f, 11f, 12f, 13f, 14f, 16f, 18f, 20f, 24f)

/** The offered size nearest to [size]. */
fun pickerFontSize(size: Float): Float = PICKER_FONT_SIZES.minBy { kotlin.math.abs(it - size) }
