/*
 * Draws one scrollback message, chosen by index. It formats the timestamp, parses mIRC formatting
 * in the body, picks the nick and highlight colors, and lays out the prefix and body as two
 * selectable text parts side by side. Each part gets a layout object that is remembered across
 * recompositions and registered through a disposable effect keyed on the message's seq, so
 * selection code can reach it through the shared partLayouts map. When image previews are on, each
 * image URL found in the raw text adds a clickable preview below the text.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import data.IrcMessage
import data.WindowDisplaySettings
import irc.displayRawText
import irc.extractImageUrls
import irc.parseMircToAnnotatedString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

// Content of one scrollback row: timestamp/nick prefix and body text, followed by
// inline image previews for image URLs found in the message.
class MessageRowContent(
    private val items: List<IrcMessage>,
    private val timeFormat: SimpleDateFormat,
    private val textColor: Color,
    private val isMention: (String) -> Boolean,
    private val displaySettings: WindowDisplaySettings,
    private val lineHeightPx: Int,
    private val partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    private val textStyle: TextStyle,
    private val selection: TextSelection?
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // items[index] throws when index is outside the list, so callers must pass indices into
        // the same list given to the constructor.
        val msg = items[index]
        val ts = timeFormat.format(Date(msg.timestampMillis))
        val bodyText = displayRawText(msg.sender, msg.rawText)
        val bodyAnnotated = parseMircToAnnotatedString(bodyText, textColor)
        // Mention-highlight row background. Color from mentionHighlightColorArgb.
        val mention = msg.kind in MENTION_KINDS && isMention(msg.rawText)
        // Nick color from the sender when nick colors are enabled, otherwise the text color.
        val nickColor = if (displaySettings.nickColorsEnabled) {
            // A null sender maps to the empty nick, so all messages without a sender share one
            // nick color.
            colorForNick(msg.sender ?: "")
        } else {
            textColor
        }
        // copy sets alpha to 0.7 outright rather than scaling the existing alpha, so the prefix is
        // dimmed the same way whatever textColor's own alpha is.
        val dimColor = textColor.copy(alpha = 0.7f)
        val timePrefixAnnotated = rowPrefix(msg, ts, dimColor, nickColor)
        // Per-part line layouts (prefix + body), registered in partLayouts while the row
        // is composed. Keyed by (seq, part).
        val prefixLayout = remember { PartLayout() }
        // remember keeps both PartLayout instances across recompositions, so the objects
        // registered in partLayouts stay the same ones SelectableRowText is handed.
        val bodyLayout = remember { PartLayout() }
        // Keyed on msg.seq, so when this row starts showing a different message the effect is
        // disposed and run again with the new message and the same layout objects.
        DisposableEffect(msg.seq) { PartLayoutsEffect(partLayouts, msg, prefixLayout, bodyLayout)(this) }
        Column(
            modifier = snapHeightToLines(Modifier.fillMaxWidth(), lineHeightPx, false),
        ) {
            // The highlight background is added only for mentions, and the plain Modifier leaves
            // other rows without a background.
            Row(modifier = Modifier.fillMaxWidth().then(if (mention) Modifier.background(Color(displaySettings.mentionHighlightColorArgb)) else Modifier)) {
                // Part 0 is the prefix, matching the (seq, part) key used in partLayouts, and the
                // range is bounded by the prefix's annotated length.
                val prefixRange =
                    if (selection != null) partRange(
                        selection.start,
                        selection.end,
                        msg.seq,
                        0,
                        timePrefixAnnotated.length
                    ) else null
                SelectableRowText(
                    annotated = timePrefixAnnotated,
                    style = this@MessageRowContent.textStyle,
                    range = prefixRange,
                    layout = prefixLayout
                )
                // Part 1 is the body, bounded by the parsed annotated length rather than the raw
                // text, which may still hold formatting codes.
                val bodyRange =
                    if (selection != null) partRange(
                        selection.start,
                        selection.end,
                        msg.seq,
                        1,
                        bodyAnnotated.length
                    ) else null
                SelectableRowText(
                    annotated = bodyAnnotated,
                    style = this@MessageRowContent.textStyle,
                    range = bodyRange,
                    layout = bodyLayout
                )
            }
            // Inline image previews, embedded in the row so they scroll with the log.
            if (displaySettings.showImagePreviews) {
                // URLs are taken from the raw text on every composition, and a message without
                // image URLs adds no boxes.
                val urls = extractImageUrls(msg.rawText)
                urls.forEach { url ->
                    Box(
                        modifier = snapHeightToLines(Modifier, lineHeightPx, true),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // remember(url) keeps one click action per URL across recompositions, and
                        // heightIn caps each preview at 200dp tall.
                        UrlImagePreview(
                            url = url,
                            modifier = Modifier
                                    .padding(start = 8.dp, top = 2.dp, bottom = 4.dp)
                                    .heightIn(max = 200.dp)
                                    .clip(RoundedCornerShape(4.dp)),
                            onImageClick = remember(url) { OpenUrlAction(url) }
                        )
                    }
                }
            }
        }
    }
}
