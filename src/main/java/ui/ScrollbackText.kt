/*
 * Draws scrollback rows and the helpers around them. rowPrefix builds a row's timestamp-and-sender
 * text. SelectableRowText draws one part with its selected range shaded and records its layout and
 * position into a PartLayout that the hit tests read, while ScrollbackContainerCoords records the
 * box's coordinates into the shared slot. Alongside sit a stable nick colour, a modifier that
 * snaps heights to whole lines, opening links in the browser, and image previews loaded in the
 * background.
 */
package ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import data.IrcMessage
import data.MessageKind
import java.awt.Desktop
import java.net.URI
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Message kinds whose text can mention the own nick. */
internal val MENTION_KINDS = setOf(MessageKind.CHAT, MessageKind.ACTION, MessageKind.NOTICE)

/** Keeps the scrollback box's [LayoutCoordinates] in `containerCoords[0]`. */
internal class ScrollbackContainerCoords(
    private val containerCoords: Array<LayoutCoordinates?>,
) : (LayoutCoordinates) -> Unit {
    // Used as a positioning callback: every call overwrites slot 0, the slot hitTest and urlAt
    // read.
    override fun invoke(coords: LayoutCoordinates) {
        containerCoords[0] = coords
    }
}

/**
 * One text part of a row with its selected [range] drawn in the selection colour; its layout and
 * position are reported into [layout] for hit testing.
 */
@Composable
internal fun SelectableRowText(annotated: AnnotatedString, style: TextStyle, range: IntRange?, layout: PartLayout) {
    val selectionBackground = LocalTextSelectionColors.current.backgroundColor
    // The range's last is inclusive while addStyle's end is exclusive, hence the +1; partRange's 3
    // until 10 has last 9 and shades offsets 3 up to 10.
    val shown = if (range == null) annotated else AnnotatedString.Builder(annotated).apply {
        addStyle(SpanStyle(background = selectionBackground), range.first, range.last + 1)
    }.toAnnotatedString()
    // Every placement and every layout write into the shared PartLayout; its fields are plain, so
    // these writes trigger no recomposition.
    BasicText(
        text = shown,
        modifier = Modifier.onGloballyPositioned { layout.coords = it },
        style = style,
        onTextLayout = { layout.layout = it },
    )
}

/**
 * The time and sender before a row's text, by kind: "[12:00] <nick> " for chat, "[12:00] * nick "
 * for actions, "[12:00] -nick- " for notices, and only "[12:00] " otherwise or without a sender.
 */
internal fun rowPrefix(msg: IrcMessage, ts: String, dimColor: Color, nickColor: Color): AnnotatedString {
    // Any other kind yields nulls, which skip the sender below.
    val (open, close) = when (msg.kind) {
        MessageKind.CHAT -> "<" to ">"
        MessageKind.ACTION -> "* " to ""
        MessageKind.NOTICE -> "-" to "-"
        else -> null to null
    }
    return buildAnnotatedString {
        withStyle(SpanStyle(color = dimColor)) { append("[$ts] ") }
        // An ACTION from bob at 12:00 gives "[12:00] * bob " because close is empty; a CHAT with a
        // null sender gives only "[12:00] ".
        if (open != null && msg.sender != null) {
            withStyle(SpanStyle(color = dimColor)) { append(open) }
            withStyle(SpanStyle(color = nickColor)) { append(msg.sender) }
            withStyle(SpanStyle(color = dimColor)) { append("$close ") }
        }
    }
}

/** Nick colours readable on the dark window background. */
private val NICK_COLORS = listOf(
    0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7, 0xFF4DD0E1,
    0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFDCE775, 0xFFFFD54F, 0xFFFFB74D, 0xFFFF8A65, 0xFFA1887F,
).map { Color(it) }

/** The same colour for the same nick (case-insensitive), in every run. */
internal fun colorForNick(nick: String): Color =
    NICK_COLORS[(nick.lowercase().hashCode() and Int.MAX_VALUE) % NICK_COLORS.size]

/**
 * [modifier] with the measured height rounded to a whole number of [lineHeightPx] lines: up when
 * [roundUp], else to the nearest.
 */
internal fun snapHeightToLines(modifier: Modifier, lineHeightPx: Int, roundUp: Boolean): Modifier =
    modifier.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // A height of 45 with 20-pixel lines is 2.25 lines: 3 lines (60) when rounding up, 2 lines
        // (40) otherwise.
        val lines = placeable.height.toFloat() / lineHeightPx
        val whole = if (roundUp) ceil(lines).toInt() else lines.roundToInt()
        // The snapped height is clamped into the incoming constraints, so it need not stay a whole
        // number of lines; the child keeps its measured size and is placed at the top left.
        val height = (whole * lineHeightPx).coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(placeable.width, height) { placeable.place(0, 0) }
    }

/** Opens [url] in the default browser; a failure is logged. */
internal fun openUrlInBrowser(url: String) {
    try {
        // Any failure, from a malformed URI to a desktop without browse support, is caught and
        // printed rather than thrown.
        Desktop.getDesktop().browse(URI(url))
    } catch (e: Exception) {
        println("[Scrollback] Failed to open \"$url\": ${e.message}")
    }
}

/** The image at [url], loaded off the UI thread; nothing is shown until it loads, or if it fails. */
@Composable
internal fun UrlImagePreview(url: String, modifier: Modifier, onImageClick: () -> Unit) {
    // Keyed on url, so a new url starts a new load.
    val image by produceState<ImageBitmap?>(null, url) {
        // Download and decode run on the IO dispatcher, and the whole body is read into memory
        // before decoding.
        value = withContext(Dispatchers.IO) {
            try {
                org.jetbrains.skia.Image.makeFromEncoded(URI(url).toURL().readBytes()).toComposeImageBitmap()
            } catch (e: Exception) {
                println("[Scrollback] Failed to load image \"$url\": ${e.message}")
                null
            }
        }
    }
    // Nothing is emitted until a bitmap arrives, so the click handler exists only for a loaded
    // image.
    image?.let { Image(it, contentDescription = url, modifier = modifier.clickable(onClick = onImageClick)) }
}
