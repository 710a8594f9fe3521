/*
 * Tracks a text selection across the scrollback's rows and acts on it. Each shown row registers
 * its prefix and body as PartLayout entries in a shared map keyed by (seq, part), and the box's
 * coordinates sit in slot 0 of a one-element array. The hit tests read both to turn a pointer
 * position into a TextPos, a word, a row or a link. ScrollbackSelectionState holds the press
 * anchor and the shown TextSelection, and partRange cuts that selection into offset ranges for
 * each part. Copying rebuilds each row's plain text from the messages and puts the selected pieces
 * on the clipboard.
 */
package ui

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import data.IrcMessage
import irc.displayRawText
import irc.parseMircToAnnotatedString
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.StringSelection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One text part of a scrollback row (0 the prefix, 1 the body): its last text layout and its
 * position, registered in the shared map under `(seq, part)` while the row is composed.
 */
class PartLayout(
    var layout: TextLayoutResult? = null,
    var coords: LayoutCoordinates? = null,
)

/**
 * A caret position in the scrollback: [offset] into [part] of message [seq]. Seqs grow with
 * every message, so ordering by (seq, part, offset) follows the order of the log.
 */
data class TextPos(val seq: Long, val part: Int, val offset: Int) : Comparable<TextPos> {
    /**
     * Compares seq first, then part, then offset, so (3, 1, 0) sorts after (3, 0, 20): every body
     * position follows every prefix position of the same row.
     */
    override fun compareTo(other: TextPos): Int =
        compareValuesBy(this, other, TextPos::seq, TextPos::part, TextPos::offset)
}

/** A selected span of the log, [start] not after [end]. */
data class TextSelection(val start: TextPos, val end: TextPos)

/**
 * The scrollback's selection. [anchor] is the range a press fixed (a caret, word or row), which a
 * drag or a shift-click extends; [selection] is what is shown and copied.
 */
internal class ScrollbackSelectionState {
    /**
     * anchor and isDragging are plain fields, not Compose state, so changing them redraws nothing;
     * only a new selection does.
     */
    var anchor: Pair<TextPos, TextPos>? = null
    /**
     * Only select and clear change it, and as snapshot state each change recomposes whatever reads
     * it.
     */
    var selection: TextSelection? by mutableStateOf(null)
        private set
    var isDragging = false

    fun select(start: TextPos, end: TextPos) {
        selection = TextSelection(start, end)
    }

    /** Drops the shown selection; the anchor stays for a later shift-click. */
    fun clear() {
        selection = null
    }
}

/**
 * The text position under [position] (in the scrollback box's coordinates). The part whose line
 * band holds the pointer's height is taken, the one horizontally nearest when several are; a
 * pointer beside the text lands on the nearest caret of that line. Null off any text line.
 */
internal fun hitTest(
    containerCoords: Array<LayoutCoordinates?>,
    partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    position: Offset,
): TextPos? {
    // containerCoords is a one-slot holder filled by ScrollbackContainerCoords; before the box is
    // placed, or once it is detached, nothing can be hit.
    val container = containerCoords[0]?.takeIf { it.isAttached } ?: return null
    var best: TextPos? = null
    var bestDistance = Float.MAX_VALUE
    // HashMap order is arbitrary, and because the distance test below is strict, the first part
    // met wins among parts at the same distance.
    for ((key, part) in partLayouts) {
        val layout = part.layout ?: continue
        // Parts whose coordinates are detached, such as rows no longer composed, are skipped.
        val coords = part.coords?.takeIf { it.isAttached } ?: continue
        val bounds = container.localBoundingBoxOf(coords, clipBounds = false)
        // The bottom edge is exclusive, so a pointer on the border between two stacked parts
        // belongs to the lower one.
        if (position.y < bounds.top || position.y >= bounds.bottom) continue
        // This is the horizontal gap to the part's box, 0 when the pointer lies within its width;
        // for example, x 10 against a box from 40 to 200 gives 30.
        val distance = when {
            position.x < bounds.left -> bounds.left - position.x
            position.x > bounds.right -> position.x - bounds.right
            else -> 0f
        }
        if (distance < bestDistance) {
            bestDistance = distance
            val local = coords.localPositionOf(container, position)
            // The point is clamped into the part, so a pointer left or right of the text maps to
            // the first or last caret of the line at that height.
            val clamped = Offset(
                local.x.coerceIn(0f, coords.size.width.toFloat()),
                local.y.coerceIn(0f, coords.size.height.toFloat()),
            )
            best = TextPos(key.first, key.second, layout.getOffsetForPosition(clamped))
        }
    }
    return best
}

/** The text position of the message row under [position], for the row a context menu acts on. */
internal fun messageScrollbackHitTest(
    containerCoords: Array<LayoutCoordinates?>,
    partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    position: Offset,
): TextPos? = hitTest(containerCoords, partLayouts, position)

/** The word around [pos] within its part, as an anchor range; null when the part is not laid out. */
internal fun wordAt(partLayouts: HashMap<Pair<Long, Int>, PartLayout>, pos: TextPos): Pair<TextPos, TextPos>? {
    // The boundary is looked up in one part's layout, so a word never spans from prefix into body.
    val layout = partLayouts[pos.seq to pos.part]?.layout ?: return null
    val word = layout.getWordBoundary(pos.offset)
    return pos.copy(offset = word.start) to pos.copy(offset = word.end)
}

/** The whole row of [pos], prefix start to body end; null when the body is not laid out. */
internal fun rowAt(partLayouts: HashMap<Pair<Long, Int>, PartLayout>, pos: TextPos): Pair<TextPos, TextPos>? {
    // Only the body layout is needed: the start is offset 0 of the prefix whatever its length, and
    // the end is the body's full text length.
    val body = partLayouts[pos.seq to 1]?.layout ?: return null
    return TextPos(pos.seq, 0, 0) to TextPos(pos.seq, 1, body.layoutInput.text.length)
}

/** The URL of the link under [position], from the "URL" annotations of the parsed text. */
internal fun urlAt(
    containerCoords: Array<LayoutCoordinates?>,
    partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    position: Offset,
): String? {
    val container = containerCoords[0]?.takeIf { it.isAttached } ?: return null
    // Unlike hitTest, the first part whose own box holds the pointer decides, and its answer is
    // returned even when no URL is there.
    for (part in partLayouts.values) {
        val layout = part.layout ?: continue
        val coords = part.coords?.takeIf { it.isAttached } ?: continue
        val local = coords.localPositionOf(container, position)
        // The right and bottom edges are exclusive, like hitTest's vertical test.
        if (local.x < 0f || local.y < 0f || local.x >= coords.size.width || local.y >= coords.size.height) continue
        // The offset nearest the pointer may be the caret after the character under it.
        var offset = layout.getOffsetForPosition(local)
        // For example, offset 5 becomes 4 when character 4's box contains the pointer, so the
        // lookup uses the character actually under it.
        if (offset > 0 && layout.getBoundingBox(offset - 1).contains(local)) offset--
        return layout.layoutInput.text.getStringAnnotations("URL", offset, offset).firstOrNull()?.item
    }
    return null
}

/**
 * The offsets of part [part] of message [seq] (a text of [length]) that lie between [start] and
 * [end], or null when none do.
 */
internal fun partRange(start: TextPos, end: TextPos, seq: Long, part: Int, length: Int): IntRange? {
    val partStart = TextPos(seq, part, 0)
    val partEnd = TextPos(seq, part, length)
    // For a selection from (5,0,3) to (5,1,4), part 0 of length 10 yields 3 until 10 and part 1 of
    // length 8 yields 0 until 4; a part wholly outside the span returns null here.
    if (end <= partStart || start >= partEnd) return null
    // A start in an earlier part or row takes this part from offset 0, and an end in a later one
    // takes it to length.
    val from = if (start > partStart) start.offset else 0
    val to = if (end < partEnd) end.offset else length
    // The range's end is exclusive, and a collapsed selection (start equal to end) gives an empty
    // range and so null.
    return if (from < to) from until to else null
}

/** The clipboard copies go to: the system one. */
internal var scrollbackClipboard: () -> Clipboard = { Toolkit.getDefaultToolkit().systemClipboard }

/** The prefix and body of [msg] as the row shows them, as plain text. */
private fun shownParts(msg: IrcMessage, timeFormat: SimpleDateFormat, textColor: Color): List<String> {
    val ts = timeFormat.format(Date(msg.timestampMillis))
    // Only the .text of each result is kept, so the colours passed in have no effect on the
    // output.
    return listOf(
        rowPrefix(msg, ts, textColor, textColor).text,
        parseMircToAnnotatedString(displayRawText(msg.sender, msg.rawText), textColor).text,
    )
}

/** The selected text of [messages] as shown, one line a row; rows with nothing selected are left out. */
internal fun selectedText(
    selection: TextSelection,
    messages: List<IrcMessage>,
    timeFormat: SimpleDateFormat,
    textColor: Color,
): String = messages
    .filter { it.seq in selection.start.seq..selection.end.seq }
    .mapNotNull { msg ->
        val pieces = shownParts(msg, timeFormat, textColor).mapIndexedNotNull { part, text ->
            partRange(selection.start, selection.end, msg.seq, part, text.length)?.let { text.substring(it) }
        }
        // Rows inside the seq span but with no overlapping part drop out. Prefix and body join
        // with no separator, since rowPrefix's text always ends in a space.
        if (pieces.isEmpty()) null else pieces.joinToString("")
    }
    .joinToString("\n")

private fun copyText(coroutineScope: CoroutineScope, text: String) {
    // The write is launched in the caller's scope, so it may finish after copySelection has
    // returned. No ClipboardOwner is passed, so losing ownership goes unreported.
    coroutineScope.launch { scrollbackClipboard().setContents(StringSelection(text), null) }
}

/** Copies the selected text; answers whether there was any to copy. */
internal fun copySelection(
    selectionState: ScrollbackSelectionState,
    coroutineScope: CoroutineScope,
    currentMessages: State<List<IrcMessage>>,
    timeFormat: SimpleDateFormat,
    textColor: Color,
): Boolean {
    // With nothing selected, the result is false and the clipboard is left untouched.
    val selection = selectionState.selection ?: return false
    val text = selectedText(selection, currentMessages.value, timeFormat, textColor)
    // The text is empty when none of the selected seqs are among the current messages any more.
    if (text.isEmpty()) return false
    copyText(coroutineScope, text)
    return true
}

/** Copies the whole row of message [seq], prefix included; nothing when it is gone. */
internal fun copyRow(
    coroutineScope: CoroutineScope,
    currentMessages: State<List<IrcMessage>>,
    timeFormat: SimpleDateFormat,
    textColor: Color,
    seq: Long,
) {
    // A seq no longer in the list copies nothing. The row text is prefix plus body with no
    // separator, as in selectedText.
    val msg = currentMessages.value.firstOrNull { it.seq == seq } ?: return
    copyText(coroutineScope, shownParts(msg, timeFormat, textColor).joinToString(""))
}

/** Selects from the start of the oldest message to the end of the newest. */
internal fun selectAll(
    selectionState: ScrollbackSelectionState,
    currentMessages: State<List<IrcMessage>>,
    textColor: Color,
) {
    val messages = currentMessages.value
    // An empty log leaves the selection as it was.
    val oldest = messages.firstOrNull() ?: return
    val newest = messages.last()
    // The body is parsed here only for its length, which is the offset just past the newest row's
    // last character.
    val newestBody = parseMircToAnnotatedString(displayRawText(newest.sender, newest.rawText), textColor)
    selectionState.select(TextPos(oldest.seq, 0, 0), TextPos(newest.seq, 1, newestBody.length))
}
