/*
 * Turns IRC message text containing mIRC formatting control characters into a Compose
 * AnnotatedString, and also strips color codes or collects image links. parseMircToAnnotatedString
 * walks the raw string once. It keeps style flags and colors as local state, and each recognized
 * control character first flushes the pending run of text with the old style and then updates that
 * state. The control characters themselves are never appended. A second pass then finds URLs in
 * the visible text, trims them with trimUrl, and gives each a link style and a "URL" annotation.
 * extractImageUrls uses the same trimming, and displayRawText removes color codes only for a fixed
 * set of senders.
 */
package irc

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

// mIRC 16-color palette (indices 0-15)
val mircPalette: List<Color> = listOf(
    Color(0xFFFFFFFF), // 0  White
    Color(0xFF000000), // 1  Black
    Color(0xFF00007F), // 2  Navy
    Color(0xFF009300), // 3  Green
    Color(0xFFFF0000), // 4  Red
    Color(0xFF7F0000), // 5  Maroon
    Color(0xFF9C009C), // 6  Purple
    Color(0xFFFC7F00), // 7  Orange
    Color(0xFFFFFF00), // 8  Yellow
    Color(0xFF00FC00), // 9  Light Green
    Color(0xFF00939C), // 10 Teal
    Color(0xFF00FFFF), // 11 Cyan
    Color(0xFF0000FC), // 12 Blue
    Color(0xFFFF00FF), // 13 Light Purple
    Color(0xFF7F7F7F), // 14 Grey
    Color(0xFFD2D2D2)  // 15 Light Grey
)

// Extended mIRC palette (indices 16-98), stored as RGB without alpha
private val mircExtended: List<Color> = listOf(
    // 16-27
    0x470000, 0x472100, 0x474700, 0x324700, 0x004700, 0x00472C,
    0x004747, 0x002747, 0x000047, 0x2E0047, 0x470047, 0x47002A,
    // 28-39
    0x740000, 0x743A00, 0x747400, 0x517400, 0x007400, 0x007449,
    0x007474, 0x004074, 0x000074, 0x4B0074, 0x740074, 0x740045,
    // 40-51
    0xB50000, 0xB56300, 0xB5B500, 0x7DB500, 0x00B500, 0x00B571,
    0x00B5B5, 0x0063B5, 0x0000B5, 0x7500B5, 0xB500B5, 0xB5006B,
    // 52-63
    0xFF0000, 0xFF8C00, 0xFFFF00, 0xB2FF00, 0x00FF00, 0x00FFA0,
    0x00FFFF, 0x008CFF, 0x0000FF, 0xA500FF, 0xFF00FF, 0xFF0098,
    // 64-75
    0xFF5959, 0xFFB459, 0xFFFF71, 0xCFFF60, 0x6FFF6F, 0x65FFC9,
    0x6DFFFF, 0x59B4FF, 0x5959FF, 0xC459FF, 0xFF66FF, 0xFF59BC,
    // 76-87
    0xFF9C9C, 0xFFD39C, 0xFFFF9C, 0xE2FF9C, 0x9CFF9C, 0x9CFFDB,
    0x9CFFFF, 0x9CD3FF, 0x9C9CFF, 0xDC9CFF, 0xFF9CFF, 0xFF94D3,
    // 88-98: greyscale
    0x000000, 0x131313, 0x282828, 0x363636, 0x4D4D4D, 0x656565,
    0x818181, 0x9F9F9F, 0xBCBCBC, 0xE2E2E2, 0xFFFFFF
).map { Color(0xFF000000L or it.toLong()) }

/**
 * Matches up to the next whitespace, so trailing punctuation is still included here and trimUrl
 * removes it afterwards.
 */
private val urlRegex = Regex("https?://\\S+")
private val urlColor = Color(0xFF4EA1FF)

// Strips trailing punctuation that is unlikely to be part of the URL.
// A closing bracket is only stripped when the URL has more closing than
// opening brackets of that kind.
internal fun trimUrl(url: String): String {
    var u = url
    while (u.isNotEmpty()) {
        val last = u.last()
        val strip = when (last) {
            '.', ',', ';', ':', '!', '?', '\'', '"', '>', '<' -> true
            ')' -> u.count { it == '(' } < u.count { it == ')' }
            ']' -> u.count { it == '[' } < u.count { it == ']' }
            '}' -> u.count { it == '{' } < u.count { it == '}' }
            else -> false
        }
        if (!strip) break
        u = u.dropLast(1)
    }
    return u
}

private val imageUrlRegex = Regex("https?://[^\\s]+")
private val imageExtensions =
    setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

fun extractImageUrls(text: String): List<String> =
    imageUrlRegex.findAll(text)
        .map { trimUrl(it.value) }
        .filter { url ->
            url.substringAfterLast('.', "")
                .substringBefore('?')
                .lowercase() in imageExtensions
        }
        .toList()

// Control characters / markers
private const val BOLD = '\u0002'
private const val COLOR = '\u0003'
private const val RESET = '\u000F'
private const val REVERSE = '\u0016'
private const val UNDERLINE = '\u001F'
private const val ITALIC = '\u001D'
private const val STRIKE = '\u001E'
private const val MONOSPACE = '\u0011'
private const val HEX_COLOR = '\u0004' // \x04RRGGBB[,RRGGBB]

/**
 * Two-digit codes can reach 99, which falls outside both ranges and yields null. The parser treats
 * null as "no color set".
 */
private fun mircColor(n: Int): Color? = when {
    n in 0..15 -> mircPalette[n]
    n in 16..98 -> mircExtended[n - 16]
    else -> null
}

private fun readColorDigits(raw: String, startIdx: Int): Pair<Int?, Int> {
    var idx = startIdx
    var numStr = ""
    while (idx < raw.length && raw[idx].isDigit() && numStr.length < 2) {
        numStr += raw[idx]
        idx++
    }
    if (numStr.isEmpty()) return null to startIdx
    return numStr.toInt() to idx
}

/**
 * Requires exactly six hex digits at the given position. A short tail or any non-hex character
 * returns null without consuming anything.
 */
private fun readHex(raw: String, at: Int): Color? {
    if (at + 6 > raw.length) return null
    val hex = raw.substring(at, at + 6)
    if (!hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
    return Color(0xFF000000L or hex.toLong(16))
}

// Senders whose lines are shown with mIRC color codes removed.
private val COLORLESS_SENDERS: Set<String> = setOf("sp_irc")

private val MIRC_COLOR_CODES = Regex(
    // \x03 optionally followed by fg[,bg]; \x04 optionally followed by hex fg[,bg]
    "\u0003(\\d{1,2}(,\\d{1,2})?)?|\u0004([0-9A-Fa-f]{6}(,[0-9A-Fa-f]{6})?)?"
)

// Strips mIRC color codes from lines sent by a sender in COLORLESS_SENDERS;
// any other line is returned unchanged.
fun displayRawText(sender: String?, raw: String): String {
    // The sender is lowercased before the lookup, so the match ignores case against the lowercase
    // set entries.
    if (sender != null && sender.lowercase() in COLORLESS_SENDERS) {
        return MIRC_COLOR_CODES.replace(raw, "")
    }
    return raw
}

fun parseMircToAnnotatedString(raw: String, baseColor: Color): AnnotatedString {
    val builder = AnnotatedString.Builder()

    var bold = false
    var underline = false
    var italic = false
    var reverse = false
    var strike = false
    var fg: Color? = null
    var bg: Color? = null
    var runStart = 0 // raw-string index where the current run begins

    fun currentStyle(): SpanStyle {
        // Reverse swaps foreground and background. An unset side takes baseColor, but reversed text
        // with no background color is black or white, whichever stands out on its new background.
        val effectiveFg = (if (reverse) bg else fg)
            ?: if (!reverse) baseColor else if ((fg ?: baseColor).luminance() > 0.5f) Color.Black else Color.White
        val effectiveBg = if (reverse) (fg ?: baseColor) else bg

        val fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
        val fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal
        val decoration = when {
            underline && strike ->
                TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))
            underline -> TextDecoration.Underline
            strike -> TextDecoration.LineThrough
            else -> TextDecoration.None
        }

        return SpanStyle(
            color = effectiveFg,
            fontWeight = fontWeight,
            fontStyle = fontStyle,
            textDecoration = decoration,
            background = effectiveBg ?: Color.Unspecified
        )
    }

    // Appends raw[runStart, endExclusive) with the style in force. An empty range adds nothing, so
    // consecutive control characters create no empty spans. Every branch calls this before
    // changing state, so earlier text keeps the old style.
    fun flush(endExclusive: Int) {
        if (endExclusive > runStart) {
            builder.withStyle(currentStyle()) {
                append(raw.substring(runStart, endExclusive))
            }
        }
    }

    var i = 0
    while (i < raw.length) {
        val ch = raw[i]
        when {
            // Each toggle flushes, flips its flag, and moves runStart past the control character
            // so that character never reaches the output.
            ch == BOLD -> { flush(i); bold = !bold; i++; runStart = i }
            ch == UNDERLINE -> { flush(i); underline = !underline; i++; runStart = i }
            ch == ITALIC -> { flush(i); italic = !italic; i++; runStart = i }
            ch == REVERSE -> { flush(i); reverse = !reverse; i++; runStart = i }
            ch == STRIKE -> { flush(i); strike = !strike; i++; runStart = i }
            ch == MONOSPACE -> { flush(i); i++; runStart = i } // consume only the control char
            ch == HEX_COLOR -> {
                flush(i)
                i++ // consume \x04
                val maybeFg = readHex(raw, i)
                if (maybeFg == null) {
                    fg = null; bg = null
                } else {
                    fg = maybeFg; i += 6
                    // If the comma is not followed by valid hex, the comma stays as visible text
                    // and the previous bg is kept.
                    if (i < raw.length && raw[i] == ',') {
                        val maybeBg = readHex(raw, i + 1)
                        if (maybeBg != null) { bg = maybeBg; i += 7 /* comma + 6 */ }
                    }
                }
                runStart = i
            }
            ch == RESET -> {
                flush(i)
                // Resets every style flag and both colors, returning later text to baseColor with
                // no background.
                bold = false; underline = false; italic = false; reverse = false; strike = false
                fg = null; bg = null
                i++
                runStart = i
            }
            ch == COLOR -> {
                flush(i)
                i++ // consume \x03
                val (fgIdx, next) = readColorDigits(raw, i)
                i = next
                if (fgIdx == null) {
                    // bare \x03 resets colors only
                    fg = null; bg = null
                } else {
                    fg = mircColor(fgIdx)
                    if (i < raw.length && raw[i] == ',') {
                        val (bgIdx, bgNext) = readColorDigits(raw, i + 1)
                        if (bgIdx != null) {
                            bg = mircColor(bgIdx)
                            i = bgNext
                        }
                    }
                }
                runStart = i
            }
            else -> i++
        }
    }
    // Emits the tail after the last control character, or the whole string if none was found.
    flush(raw.length)

    val parsed = builder.toAnnotatedString()

    // URLs are searched in the visible text rather than the raw string, so match ranges index
    // directly into the styled string.
    val matches = urlRegex.findAll(parsed.text).toList()
    if (matches.isEmpty()) return parsed

    val linked = AnnotatedString.Builder(parsed)
    for (m in matches) {
        val url = trimUrl(m.value)
        if (url.length <= 8) continue // skip bare "https://" with nothing after
        val s = m.range.first
        // The end comes from the trimmed length, so stripped trailing punctuation stays outside
        // the link style and the annotation.
        val e = s + url.length
        linked.addStyle(
            SpanStyle(color = urlColor, textDecoration = TextDecoration.Underline),
            s, e
        )
        // Records the trimmed URL under the tag "URL" across the same range, so code reading the
        // AnnotatedString can look up the link at a character offset.
        linked.addStringAnnotation("URL", url, s, e)
    }
    return linked.toAnnotatedString()
}
