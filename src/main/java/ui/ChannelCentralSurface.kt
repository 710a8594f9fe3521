package ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import data.ChannelBuffer
import data.ServerSupport

/**
 * Surface for [ChannelCentralContent]: hosts the channel central content
 * inside a Material3 [Surface][androidx.compose.material3.Surface] using [CENTRAL_BG].
 */
internal class ChannelCentralSurface(
    private val channel: String,
    private val buffer: ChannelBuffer?,
    private val support: ServerSupport,
    private val canModerate: Boolean,
    private val connected: Boolean,
    private val fontFamily: FontFamily,
    private val onRefresh: () -> Unit,
    private val onModeChange: (String) -> Unit,
    private val onRemoveBans: (List<String>) -> Unit
) {
    /**
     * Declared as an operator so an instance is called like a function, surface(); being
     * composable, that call must happen inside composition.
     */
    @Composable
    operator fun invoke() {
        // Surface also derives the default content color from CENTRAL_BG for the content inside
        // it.
        Surface(color = CENTRAL_BG) {
            // Every value and callback is forwarded unchanged, so the caller handles refresh, mode
            // changes and ban removal.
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
