/*
 * Exercises ChannelScrollback: how messages render with their prefixes, how pointer and keyboard
 * selection span rows, and what Ctrl+C puts on the clipboard. The class swaps scrollbackClipboard
 * for a private AWT Clipboard, so copies can be read back without the system clipboard. Pointer
 * positions are computed from node bounds, which only holds because showScrollback renders in
 * monospace. The last two tests call the position, range, prefix and mention helpers directly,
 * without any UI.
 */
package ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.tripleClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.font.FontFamily
import data.IrcMessage
import data.MessageKind
import data.WindowDisplaySettings
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ScrollbackTest {
    /**
     * A named clipboard that belongs to the test and is separate from the system one.
     */
    private val clipboard = Clipboard("test")
    /**
     * Rows are expected to show this time: the epoch, formatted as HH:mm in the default time zone.
     */
    private val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(0))
    private val messages = listOf(
        IrcMessage(0, MessageKind.CHAT, "alice", "hello \u0002world\u0002", "#c"),
        IrcMessage(0, MessageKind.ACTION, "bob", "waves", "#c"),
        IrcMessage(0, MessageKind.JOIN, "carol", "carol has joined", "#c"),
    )

    init {
        scrollbackClipboard = { clipboard }
    }

    private fun ComposeUiTest.showScrollback() = setContent {
        ChannelScrollback(messages, WindowDisplaySettings(), Color.White, FontFamily.Monospace, "me", null, {})
    }

    private fun ComposeUiTest.copied(): String {
        // Copying goes through a key press at the root, so the active selection is what lands on
        // the clipboard.
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
        waitForIdle()
        return clipboard.getData(DataFlavor.stringFlavor) as String
    }

    /** Where caret [offset] of the shown [text] lies; monospace makes every character as wide. */
    private fun ComposeUiTest.at(text: String, offset: Int): Offset {
        val bounds = onNodeWithText(text).fetchSemanticsNode().boundsInRoot
        // The extra 0.3 of a character width puts the point just inside the character at offset.
        // For example, offset 7 in the 11-character "hello world" of width w lands at left +
        // 7.3w/11, on the w of world.
        return Offset(bounds.left + (offset + 0.3f) * bounds.width / text.length, bounds.center.y)
    }

    @Test
    fun showsParsedTextAndCopiesLinesAsShown() = runComposeUiTest {
        showScrollback()
        onNodeWithText("hello world").performMouseInput { click() }
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.A) } }
        // The bold codes in alice's message are gone from the copy. Each row is copied with its
        // prefix as shown, and the rows are joined by newlines.
        assertEquals("[$time] <alice> hello world\n[$time] * bob waves\n[$time] carol has joined", copied())

        // With nothing selected the context menu copies the row it was opened on.
        onRoot().performKeyInput { pressKey(Key.Escape) }
        onNodeWithText("waves").performMouseInput { rightClick() }
        onNodeWithText("Copy line").performClick()
        waitForIdle()
        assertEquals("[$time] * bob waves", clipboard.getData(DataFlavor.stringFlavor))
    }

    @Test
    fun pointerSelectsWordsRowsAndSpansAcrossMessages() = runComposeUiTest {
        showScrollback()
        // A double click on offset 7 selects just the word world.
        onRoot().performMouseInput { doubleClick(at("hello world", 7)) }
        assertEquals("world", copied())
        // A triple click selects the whole row, prefix included.
        onRoot().performMouseInput { tripleClick(at("waves", 1)) }
        assertEquals("[$time] * bob waves", copied())
        // Past the multi-click interval a press starts afresh; dragging up still selects in log order.
        onRoot().performMouseInput {
            advanceEventTime(1000)
            moveTo(at("waves", 2)); press(); moveTo(at("hello world", 6)); release()
        }
        // The drag runs from offset 2 of waves up to offset 6 of hello world, so the copy goes
        // from world to wa, with the earlier row first.
        assertEquals("world\n[$time] * bob wa", copied())
    }

    @Test
    fun positionsOrderByMessagePartOffsetAndCutPartRanges() {
        // Positions order by message, then part, then offset, so an earlier field decides even
        // when later ones are larger.
        assertTrue(TextPos(1, 1, 9) < TextPos(2, 0, 0))
        assertTrue(TextPos(2, 0, 9) < TextPos(2, 1, 0))
        assertTrue(TextPos(2, 1, 3) < TextPos(2, 1, 4))
        val start = TextPos(1, 1, 2)
        val end = TextPos(3, 0, 4)
        // The third and fourth arguments name a part and the fifth gives its length. The result is
        // the slice of that part inside the selection, or null if there is none; here part 0 of
        // message 1 lies before the start's part 1.
        assertNull(partRange(start, end, 1, 0, 8))
        // The start's own part is cut from offset 2 to its full length of 10.
        assertEquals(2 until 10, partRange(start, end, 1, 1, 10))
        // A part lying wholly between start and end is taken whole.
        assertEquals(0 until 5, partRange(start, end, 2, 1, 5))
        // The end's part is cut before offset 4. Parts after the end, and an empty selection, give
        // null.
        assertEquals(0 until 4, partRange(start, end, 3, 0, 8))
        assertNull(partRange(start, end, 3, 1, 6))
        assertNull(partRange(start, start, 1, 1, 10))
    }

    @Test
    fun prefixIsShapedByKindAndMentionsAreWholeNicks() {
        fun prefix(kind: MessageKind, sender: String?) =
            rowPrefix(IrcMessage(0, kind, sender, "x", "#c"), "12:00", Color.Gray, Color.Red)
        // Only chat, action and notice rows name the sender. A join, or a null sender, shows just
        // the timestamp.
        assertEquals("[12:00] <al> ", prefix(MessageKind.CHAT, "al").text)
        assertEquals("[12:00] * al ", prefix(MessageKind.ACTION, "al").text)
        assertEquals("[12:00] -al- ", prefix(MessageKind.NOTICE, "al").text)
        assertEquals("[12:00] ", prefix(MessageKind.JOIN, "al").text)
        assertEquals("[12:00] ", prefix(MessageKind.CHAT, null).text)
        // The nick in "<al>" starts at index 9, right after "[12:00] <", and takes the nick
        // colour.
        assertEquals(Color.Red, prefix(MessageKind.CHAT, "al").spanStyles.single { it.start == 9 }.item.color)

        // Matching ignores case but needs whole words, so "memes" does not count, and an empty
        // nick never matches.
        assertTrue(mentionsNick("hey ME, look", "me"))
        assertFalse(mentionsNick("some memes", "me"))
        assertFalse(mentionsNick("anything", ""))
    }
}
