package ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

import data.BufferKey
import data.ChannelBuffer
import data.ServerSupport
import data.WindowDisplaySettings
import data.WindowPrefsRepository
import data.storageId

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
    private val supportMapState: State<Map<String, ServerSupport>>,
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

/**
 * The inner content of a channel window, built by [ChannelWindowContent] and invoked at once:
 * [ChannelScreen] wired to the input handler, the moderation handlers and this window's settings,
 * and Channel Central while it is shown.
 */
internal fun ChannelWindowInnerContent(
    windowScope: FrameWindowScope,
    onHide: () -> Unit, onCloseSelf: () -> Unit, windowTitle: String, colorScheme: ColorScheme,
    serverId: String, channelName: String, isChannel: Boolean,
    onDisconnectServer: () -> Unit, onOpenBuffer: (BufferKey) -> Unit,
    bufferState: State<ChannelBuffer?>, displaySettingsState: State<WindowDisplaySettings>, ownNickState: State<String>,
    scope: CoroutineScope, prefsRepo: WindowPrefsRepository, bufferKey: BufferKey,
    showCentralState: MutableState<Boolean>, supportMapState: State<Map<String, ServerSupport>>, connectedIdsState: State<Set<String>>
): @Composable () -> Unit = {
    // Reading the states here makes this content recompose when any of them change.
    val buf = bufferState.value; val settings = displaySettingsState.value; val nick = ownNickState.value
    // Settings are written under the id they are read from; the repository writes through at once.
    val id = bufferKey.storageId()
    // Every typed line goes to the input handler; kicks and bans from the user list and the
    // scrollback go to their handlers, which print the not-connected notice when offline.
    windowScope.ChannelScreen(
        onHide, onCloseSelf, windowTitle,
        buf, settings, colorScheme, nick, isChannel,
        remember(serverId, channelName, isChannel, onCloseSelf, onDisconnectServer, onOpenBuffer) {
            ChannelInputHandler(serverId, channelName, isChannel, onCloseSelf, onDisconnectServer, onOpenBuffer)
        },
        remember(serverId, channelName) { KickHandler(serverId, channelName) },
        remember(serverId, channelName) { BanAndKickHandler(serverId, channelName) },
        { prefsRepo.setAlpha(id, it) },
        { prefsRepo.setTextColorMircIndex(id, it) },
        { prefsRepo.setFontSize(id, it) },
        { prefsRepo.setFontId(id, it) },
        { prefsRepo.setShowUserList(id, it) },
        { prefsRepo.setNickColorsEnabled(id, it) },
        { prefsRepo.setMentionHighlightColor(id, it) },
        { prefsRepo.setShowImagePreviews(id, it) },
        if (isChannel) { remember { ToggleShowCentral(showCentralState) } } else null
    )
    // The flag is only flipped through the toggle passed for channels, and the close callback
    // resets it.
    if (showCentralState.value) {
        // Moderation rights need the own nick (case-insensitive) in the user list with
        // canModerate. A null buffer or missing nick gives false. A missing ServerSupport entry
        // falls back to defaults.
        ChannelCentralWindow(channelName, bufferState.value, supportMapState.value[serverId]?:ServerSupport(),
            bufferState.value?.users?.any{it.nick.equals(ownNickState.value,true)&&it.canModerate}==true,
            serverId in connectedIdsState.value, colorScheme, AppFonts.familyFor(displaySettingsState.value.fontId),
            remember{ HideCentral(showCentralState) },
            remember(serverId,channelName){ RequestChannelInfo(serverId, channelName) },
            remember(serverId,channelName){ ChannelModeChange(serverId, channelName) },
            remember(serverId,channelName){ RemoveBans(serverId, channelName) }
        )
    }
}
