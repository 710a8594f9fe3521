package ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import data.ChannelBuffer
import data.ServerSupport

/**
 * Keys are case-sensitive IRC channel mode letters, so 'c' and 'C' or 'n' and 'N' map to different
 * labels. A letter not listed here returns null on lookup.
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

internal val CENTRAL_BG = Color(0xFF0C0C0C)
/**
 * White at 55% alpha; LINE below is fainter at 35%.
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
    // The dialog stays open while this composable remains in composition. onCloseRequest only
    // reports the request, so the caller must stop composing this window to close it.
    DialogWindow(
        onCloseRequest = onClose,
        state = rememberDialogState(size = DpSize(480.dp, 680.dp)),
        title = "$channel - Channel Central"
    ) {
        // Applies the caller's colorScheme to everything inside the dialog.
        MaterialTheme(colorScheme = colorScheme) {
            ChannelCentralContent(
                channel = channel,
                buffer = buffer,
                support = support,
                canModerate = canModerate,
                connected = connected,
                fontFamily = fontFamily,
                onRefresh = onRefresh,
                onModeChange = onModeChange,
                onRemoveBans = onRemoveBans
            )
        }
    }
}
