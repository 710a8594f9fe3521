/*
 * Checks how mIRC formatting codes become Compose styles, how URLs are found and trimmed, and for
 * which senders codes are stripped before display. parseMircToAnnotatedString removes the control
 * characters from the text and records each run's colour, background and weight as span styles.
 * styleAt reads the last-added span covering an index, so the assertions see the style that wins
 * at that character.
 */
package irc

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MircColorParserTest {
    /**
     * last throws if no span covers the index, so every asserted index must lie inside some span.
     */
    private fun AnnotatedString.styleAt(index: Int): SpanStyle = spanStyles.last { index in it.start until it.end }.item

    @Test
    fun coloursResetBoldAndHexColours() {
        val s = parseMircToAnnotatedString(
            "\u000304red\u000f plain \u0002bold\u0002 \u000312,01on\u0003 \u0004FF8800,000000hex\u0004 \u0004zz",
            Color.White,
        )
        assertEquals("red plain bold on hex zz", s.text)
        // Indices refer to the stripped text: red is 0–2, plain 4–8, bold 10–13, on 15–16, hex
        // 18–20 and zz 22–23.
        assertEquals(mircPalette[4], s.styleAt(0).color)
        assertEquals(Color.White, s.styleAt(4).color)
        assertEquals(FontWeight.Bold, s.styleAt(10).fontWeight)
        assertEquals(FontWeight.Normal, s.styleAt(14).fontWeight)
        assertEquals(mircPalette[12], s.styleAt(15).color)
        assertEquals(mircPalette[1], s.styleAt(15).background)
        assertEquals(Color.White, s.styleAt(17).color)
        assertEquals(Color(0xFFFF8800), s.styleAt(19).color)
        // The hex background 000000 equals Color.Black.
        assertEquals(Color.Black, s.styleAt(19).background)
        // A \x04 without six hex digits resets the colours and leaves its text.
        assertEquals(Color.White, s.styleAt(21).color)
        assertEquals(Color.White, s.styleAt(22).color)
        // Reversed text with no colours stands out on its baseColor background.
        val reversed = parseMircToAnnotatedString("\u0016rev", Color.White).styleAt(0)
        assertEquals(Color.Black, reversed.color)
        assertEquals(Color.White, reversed.background)
    }

    @Test
    fun urlsAreAnnotatedWithoutTrailingPunctuation() {
        val s = parseMircToAnnotatedString("see (https://x.org/a_(b)), or https:// \u0002http\u0002://y.io.", Color.White)
        val urls = s.getStringAnnotations("URL", 0, s.length)
        assertEquals(listOf("https://x.org/a_(b)", "http://y.io"), urls.map { it.item })
        // Offsets are into the displayed text, and "see (" is five characters long.
        assertEquals(5, urls[0].start)
        assertEquals("https://x.org/a_(b)", trimUrl("https://x.org/a_(b)),"))
        assertEquals("https://x.org/(a)", trimUrl("https://x.org/(a)"))
    }

    @Test
    fun imageUrlsAndColourlessSenders() {
        assertEquals(
            listOf("http://a.com/p.PNG?x=1", "https://b.io/c.gif"),
            extractImageUrls("look http://a.com/p.PNG?x=1, http://a.com/page and https://b.io/c.gif."),
        )
        // For the sender SP_irc, both colour forms and their parameters are removed while the bold
        // code stays. Other senders, and a null sender, keep the text unchanged.
        assertEquals("ab\u0002c", displayRawText("SP_irc", "\u000304,12a\u0004FFFFFFb\u0002c"))
        assertEquals("\u000304a", displayRawText("bob", "\u000304a"))
        assertEquals("\u000304a", displayRawText(null, "\u000304a"))
    }
}
