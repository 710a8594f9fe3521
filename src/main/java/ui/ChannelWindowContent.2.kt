package ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope

import data.BufferKey
import data.ChannelBuffer
import data.ServerSupport
import data.WindowDisplaySettings
import data.WindowPrefsRepository

import kotlinx.coroutines.CoroutineScope

/** Content of a channel window: applies the color scheme and renders the inner window content. */
class ChannelWindowContent(
    private val colorScheme: ColorScheme,
    private val windowScope: FrameWindowScope,
    private val onHide: () -> Unit,
    private val onCloseSelf: () -> Unit,
    private val windowTitle: String,
    private val serverId: String,
    private val channelName: String,
    private val isChannel: Boolean,
    private val onDisconnectServer: () -> Unit,
    private val onOpenBuffer: (BufferKey) -> Unit,
    private val bufferState: State<ChannelBuffer?>,
    private val displaySettingsState: State<WindowDisplaySettings>,
    private val ownNickState: State<String>,
    private val scope: CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
    private val showCentralState: MutableState<Boolean>,
    private val supportMapState: State<Map<String, ServerSupport?>>,
    private val connectedIdsState: State<Set<String>>
) {
    /**
     * Composable entry point, so an instance can be called like a function. The State fields are
     * forwarded as State objects and never read here, so this function does not subscribe to their
     * changes; only code that reads them recomposes.
     */
    @Composable
    operator fun invoke() {
        // Wraps the inner content so MaterialTheme.colorScheme resolves to this window's scheme;
        // the same scheme is also passed explicitly. The inner content object is built and
        // immediately invoked on every run of this lambda.
        MaterialTheme(
            colorScheme = colorScheme,
            content = {
                ChannelWindowInnerContent(
                    windowScope    = windowScope,
                    onHide         = onHide,
                    onCloseSelf    = onCloseSelf,
                    windowTitle    = windowTitle,
                    colorScheme    = colorScheme,
                    serverId       = serverId,
                    channelName    = channelName,
                    isChannel      = isChannel,
                    onDisconnectServer = onDisconnectServer,
                    onOpenBuffer   = onOpenBuffer,
                    bufferState    = bufferState,
                    displaySettingsState = displaySettingsState,
                    ownNickState   = ownNickState,
                    scope          = scope,
                    prefsRepo      = prefsRepo,
                    bufferKey      = bufferKey,
                    showCentralState  = showCentralState,
                    supportMapState   = supportMapState,
                    connectedIdsState = connectedIdsState,
                )()
            }
        )
    }
}
