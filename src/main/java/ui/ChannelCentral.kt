/*
 * Builds a Compose dialog for viewing and changing one IRC channel's modes, key, user limit and
 * ban list. ChannelCentralContent reads modes and bans from a ChannelBuffer and the advertised
 * mode letters from ServerSupport. It turns each user action into either a mode string for
 * onModeChange or a list of masks for onRemoveBans, so sending anything to the server is left to
 * the caller. Remembered local state holds the ban selection, the clear confirmation and typed
 * text, and it is pruned or reset when the buffer's data changes. Small private widgets give the
 * screen its flat bordered look, and banMaskFrom expands a bare nick into a full mask before it is
 * sent.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import data.ChannelBuffer
import data.ServerSupport
import data.formatChannelModes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Readable labels for flag mode letters, matched case-sensitively, so 'c' and 'C' are different
 * entries. The map does not decide which rows appear; that comes from support.flagModes, and a
 * letter missing here is shown as "mode x".
 */
private val MODE_LABELS = mapOf(
    'n' to "No messages from outside",
    't' to "Only ops change the topic",
    'm' to "Moderated (voiced and ops talk)",
    'i' to "Invite only",
    's' to "Secret",
    'p' to "Private",
    'c' to "No colors",
    'S' to "Strip colors",
    'C' to "No CTCPs",
    'R' to "Registered nicks only",
    'M' to "Only registered nicks talk",
    'N' to "No nick changes",
    'T' to "No notices",
    'O' to "IRC operators only",
    'z' to "TLS users only",
    'Q' to "No kicks",
    'K' to "No knock",
    'V' to "No invites",
    'r' to "Registered (set by services)",
    'P' to "Permanent",
    'G' to "Word filter",
    'u' to "Auditorium",
    'D' to "Delay joins"
)

/**
 * Near-black background colour, internal so other files in the module can use it.
 */
internal val CENTRAL_BG = Color(0xFF0C0C0C)
/**
 * DIM is 55% white for secondary text; LINE below is 35% white for section rules and field
 * borders.
 */
private val DIM = Color.White.copy(alpha = 0.55f)
private val LINE = Color.White.copy(alpha = 0.35f)

/** Standalone Channel Central window. */
@Composable
fun ChannelCentralWindow(
    channel: String,
    buffer: ChannelBuffer?,
    support: ServerSupport,
    canModerate: Boolean,
    connected: Boolean,
    colorScheme: ColorScheme,
    fontFamily: FontFamily,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    onModeChange: (String) -> Unit,
    onRemoveBans: (List<String>) -> Unit
) {
    // Opens a 480 by 680 dp dialog whose title carries the channel name. Closing the window calls
    // onClose, and the remembered dialog state keeps the size across recompositions.
    DialogWindow(
        onCloseRequest = onClose,
        state = rememberDialogState(size = DpSize(480.dp, 680.dp)),
        title = "$channel - Channel Central"
    ) {
        // Applies the caller's colour scheme to everything inside the dialog.
        MaterialTheme(colorScheme = colorScheme) {
            ChannelCentralSurface(
                channel = channel,
                buffer = buffer,
                support = support,
                canModerate = canModerate,
                connected = connected,
                fontFamily = fontFamily,
                onRefresh = onRefresh,
                onModeChange = onModeChange,
                onRemoveBans = onRemoveBans
            )()
        }
    }
}

/**
 * The Channel Central screen for [channel]: its modes, key, user limit and ban list.
 * Mode changes go out through [onModeChange], ban removals through [onRemoveBans].
 * When [canModerate] is false a note says the server will refuse changes.
 */
@Composable
fun ChannelCentralContent(
    channel: String,
    buffer: ChannelBuffer?,
    support: ServerSupport,
    canModerate: Boolean,
    connected: Boolean,
    fontFamily: FontFamily,
    onRefresh: () -> Unit,
    onModeChange: (String) -> Unit,
    onRemoveBans: (List<String>) -> Unit,
) {
    // All three styles come from one base, so fontFamily applies everywhere. Small text is dim at
    // 11 sp, headings are bold at 14 sp, and the channel title raises that to 16 sp.
    val textStyle = TextStyle(color = Color.White, fontSize = 13.sp, fontFamily = fontFamily)
    val smallStyle = textStyle.copy(color = DIM, fontSize = 11.sp)
    val headStyle = textStyle.copy(fontWeight = FontWeight.Bold, fontSize = 14.sp)

    // Asks the server for the current state once, if connected.
    LaunchedEffect(Unit) {
        // A Unit key runs this only on first composition. If the connection comes up later,
        // nothing is requested automatically; the Refresh button covers that case.
        if (connected) onRefresh()
    }

    // A null modes means nothing has arrived from the server yet. That shows "Asking the
    // server..." and disables the toggles, while a missing buffer gives an empty ban list.
    val modes = buffer?.modes
    val bans = buffer?.bans ?: emptyList()

    // Ban selection, clear confirmation and the typed fields are local UI state.
    var selected by remember { mutableStateOf(setOf<String>()) }
    var confirmClear by remember { mutableStateOf(false) }
    var newBan by remember { mutableStateOf("") }
    var rawMode by remember { mutableStateOf("") }
    // Key and limit fields start from the current mode values and reset when those change.
    var keyText by remember(modes?.get('k')) { mutableStateOf(modes?.get('k') ?: "") }
    var limitText by remember(modes?.get('l')) { mutableStateOf(modes?.get('l') ?: "") }

    // Drop any selections whose bans are no longer listed.
    LaunchedEffect(bans) { selected = selected.filter { m -> bans.any { it.mask == m } }.toSet() }

    // Remembered so the formatter is built once rather than on every recomposition; dates use the
    // default locale.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }

    Column(
        Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState())
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(channel, style = headStyle.copy(fontSize = 16.sp), modifier = Modifier.weight(1f))
            SquareButton("Refresh", textStyle, connected, onRefresh)
        }
        if (!connected) {
            Spacer(Modifier.height(6.dp))
            Text("Not connected - use Connect in wIRC main to reconnect.", style = smallStyle)
        } else if (!canModerate) {
            Spacer(Modifier.height(6.dp))
            Text(
                "You aren't an op here, so the server will refuse changes. You can still look.",
                style = smallStyle
            )
        }

        Section("Modes", headStyle)
        Text(
            if (modes == null) "Asking the server..." else formatChannelModes(modes),
            style = textStyle
        )
        Spacer(Modifier.height(8.dp))

        // Toggle modes: one row per flag letter the server supports; clicking the row
        // sends +x or -x for that letter.
        support.flagModes.toList().distinct().forEach { letter ->
            val on = modes?.containsKey(letter) == true
            // Toggles stay disabled until modes are known, because without them on would read
            // false and a click would send +x for a mode that may already be set.
            val canToggle = connected && modes != null
            Row(
                Modifier.fillMaxWidth()
                    .clickable(enabled = canToggle) { onModeChange((if (on) "-" else "+") + letter) }
                    .padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SquareCheck(on)
                Spacer(Modifier.width(8.dp))
                // The fixed 18 dp letter column keeps every label aligned.
                Text(letter.toString(), style = textStyle.copy(fontWeight = FontWeight.Bold), modifier = Modifier.width(18.dp))
                Text(MODE_LABELS[letter] ?: "mode $letter", style = textStyle)
            }
        }

        // Key: only when the server lists k among its parameter modes.
        if ('k' in support.paramModes) {
            Spacer(Modifier.height(10.dp))
            Text("Key (password to join)", style = smallStyle)
            Row(verticalAlignment = Alignment.CenterVertically) {
                SquareField(
                    value = keyText,
                    // Spaces are stripped from the key.
                    onValueChange = { keyText = it.replace(" ", "") },
                    textStyle = textStyle,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(6.dp))
                // Because spaces are stripped on input, a blank key here means an empty one. A key
                // "abc" sends "+k abc".
                SquareButton("Set", textStyle, connected && keyText.isNotBlank(),
                    { onModeChange("+k $keyText") })
                Spacer(Modifier.width(6.dp))
                // Remove is enabled only while the current modes include k.
                SquareButton("Remove", textStyle, connected && modes?.containsKey('k') == true,
                    { onModeChange("-k ${modes?.get('k') ?: "*"}") }) // sends the current key, or * when unknown
            }
        }

        // User limit: [limitText] keeps at most six digits; Set needs a positive number.
        if ('l' in support.setParamModes) {
            Spacer(Modifier.height(10.dp))
            Text("User limit", style = smallStyle)
            Row(verticalAlignment = Alignment.CenterVertically) {
                SquareField(
                    value = limitText,
                    onValueChange = { v -> limitText = v.filter { it.isDigit() }.take(6) },
                    textStyle = textStyle,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(6.dp))
                // An empty or non-numeric field gives 0, so Set stays disabled for "" and "0". Six
                // digits always fit in an Int. The text is sent as typed, so "25" sends "+l 25"
                // and "007" sends "+l 007".
                val n = limitText.toIntOrNull() ?: 0
                SquareButton("Set", textStyle, connected && n > 0, { onModeChange("+l $limitText") })
                Spacer(Modifier.width(6.dp))
                // Unlike -k, removing the limit sends no parameter.
                SquareButton("Remove", textStyle, connected && modes?.containsKey('l') == true, { onModeChange("-l") })
            }
        }

        // Escape hatch: any other mode change, typed by hand and sent as is.
        Spacer(Modifier.height(10.dp))
        Text("Any other mode change (e.g. +e *!*@host, -i, +b-b a b)", style = smallStyle)
        // Enter and Send use the same condition and both clear the field after sending, so one
        // entry is sent once.
        Row(verticalAlignment = Alignment.CenterVertically) {
            SquareField(
                value = rawMode,
                onValueChange = { rawMode = it },
                textStyle = textStyle,
                modifier = Modifier.weight(1f),
                onDone = { if (connected && rawMode.isNotBlank()) { onModeChange(rawMode); rawMode = "" } },
            )
            Spacer(Modifier.width(6.dp))
            SquareButton("Send", textStyle, connected && rawMode.isNotBlank(),
                { onModeChange(rawMode); rawMode = "" })
        }

        // The count appears only after the server has finished sending the list.
        Section("Ban list" + if (buffer?.bansLoaded == true) " (${bans.size})" else "", headStyle)
        // Not loaded and empty shows "Asking the server...", and loaded and empty shows "No
        // bans.". Bans that arrive before loading finishes are listed without either message.
        if (buffer?.bansLoaded != true && bans.isEmpty()) {
            Text("Asking the server...", style = smallStyle)
        } else if (bans.isEmpty()) {
            Text("No bans.", style = smallStyle)
        }
        bans.forEach { ban ->
            val checked = ban.mask in selected
            Row(
                Modifier.fillMaxWidth()
                    .clickable { selected = if (checked) selected - ban.mask else selected + ban.mask }
                    .padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SquareCheck(checked)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        ban.mask,
                        style = textStyle,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    val meta = buildList {
                        // Only the part before '!' is kept, so "op!u@h" shows as "by op". A value
                        // without '!' is shown whole.
                        ban.setBy?.let { add("by ${it.substringBefore('!')}") }
                        ban.setAtMillis?.let { add(dateFormat.format(Date(it))) }
                    }
                    // When neither setter nor time is known, the second line is left out.
                    if (meta.isNotEmpty()) Text(meta.joinToString(", "), style = smallStyle)
                }
                Spacer(Modifier.width(6.dp))
                // Unbanning one mask leaves the selection alone. The pruning effect drops the mask
                // once the updated bans list arrives.
                SquareButton("Unban", textStyle, connected, { onRemoveBans(listOf(ban.mask)) })
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("Add a ban (nick!user@host, wildcards allowed)", style = smallStyle)
        Row(verticalAlignment = Alignment.CenterVertically) {
            SquareField(
                value = newBan,
                onValueChange = { newBan = it.replace(" ", "") }, // a ban mask is one token
                textStyle = textStyle,
                modifier = Modifier.weight(1f),
                onDone = {
                    if (connected && newBan.isNotBlank()) {
                        // Enter mirrors the Ban button: the mask is expanded, sent as +b, and then
                        // the field is cleared.
                        onModeChange("+b ${banMaskFrom(newBan)}"); newBan = ""
                    }
                },
            )
            Spacer(Modifier.width(6.dp))
            // banMaskFrom turns the typed text into the mask that is sent.
            SquareButton("Ban", textStyle, connected && newBan.isNotBlank(), {
                onModeChange("+b ${banMaskFrom(newBan)}"); newBan = ""
            })
        }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The selection is cleared right after the request, without waiting for the server to
            // confirm.
            SquareButton("Unban selected (${selected.size})", textStyle, connected && selected.isNotEmpty(),
                {
                    onRemoveBans(selected.toList())
                    selected = emptySet()
                })
            Spacer(Modifier.width(8.dp))
            // The Clear button is hidden while confirmation is showing, so clearing always takes
            // two clicks.
            if (!confirmClear) {
                SquareButton("Clear ban list", textStyle, connected && bans.isNotEmpty(),
                    { confirmClear = true })
            }
        }
        if (confirmClear) {
            Spacer(Modifier.height(8.dp))
            Text("Remove all ${bans.size} bans from $channel?", style = textStyle)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Top) {
                SquareButton("Yes, clear them", textStyle, connected, {
                    // The masks are taken from the bans shown at click time. Cancel below uses the
                    // default enabled = true, so it works even when disconnected.
                    onRemoveBans(bans.map { it.mask })
                    confirmClear = false
                })
                Spacer(Modifier.width(8.dp))
                SquareButton("Cancel", textStyle, onClick = { confirmClear = false })
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/** Builds a ban mask from user input; a bare nick becomes `nick!*@*`. */
private fun banMaskFrom(input: String): String {
    // Any '!', '@', '$' or ':' makes the text count as a finished mask, returned unchanged, as
    // with "*!*@host". Otherwise it is treated as a nick, so "bob" becomes "bob!*@*".
    val t = input.trim()
    if (t.contains('!') || t.contains('@') || t.contains('$') || t.contains(':')) return t
    return "$t!*@*"
}

// ---------- small square UI widgets ----------

@Composable
private fun Section(title: String, style: TextStyle) {
    // Draws a heading: a 16 dp gap, the title, then a 1 dp rule in LINE across the full width.
    Spacer(Modifier.height(16.dp))
    Text(title, style = style)
    Spacer(Modifier.height(4.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(LINE))
    Spacer(Modifier.height(6.dp))
}

/**
 * A bordered text button. When disabled, its border fades to 25% and its text to 35%, and
 * clickable(enabled = false) ignores clicks.
 */
@Composable
private fun SquareButton(
    label: String,
    style: TextStyle,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        Modifier.border(1.dp, if (enabled) Color.White else Color.White.copy(alpha = .25f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = style.copy(color = if (enabled) Color.White else Color.White.copy(alpha = .35f)))
    }
}

/**
 * A 14 dp bordered box. The 3 dp padding leaves an 8 dp inner square (14 − 2 × 3), which is filled
 * white when checked.
 */
@Composable
private fun SquareCheck(checked: Boolean) {
    Box(
        Modifier.size(14.dp).border(1.dp, Color.White).padding(3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        if (checked) Box(Modifier.fillMaxSize().background(Color.White))
    }
}

/** A single-line text field with a square border. Line breaks are stripped
 *  from the input; an optional [onDone] runs when Enter is pressed. */
@Composable
private fun SquareField(
    value: String,
    onValueChange: (String) -> Unit,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
) {
    // Because lines are joined without a space, pasted text such as "a\nb" reaches the caller as
    // "ab".
    val caretBrush = SolidColor(Color.White)   // white cursor
    // Line breaks are stripped before the caller sees the value, so caller state never holds them.
    // When onDone is null, no key handler is attached.
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.replace("\r", "").replace("\n", "")) },
        modifier = modifier
            .border(1.dp, LINE)
            .padding(horizontal = 6.dp, vertical = 6.dp)
            .let { m ->
                if (onDone == null) m else m.onPreviewKeyEvent { ev ->
                    if (ev.type == KeyEventType.KeyDown && ev.key == Key.Enter) {
                        // Only KeyDown counts, so one press runs onDone once and not again on
                        // KeyUp. Returning true consumes Enter in the preview pass, before the
                        // field sees it. Other keys return false and reach the field.
                        onDone(); true
                    } else false
                }
            },
        textStyle = textStyle,
        singleLine = true,
        cursorBrush = caretBrush,
    )
}
