package ui

import androidx.compose.material3.ColorScheme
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FrameWindowScope.ChannelWindowContent(
    onHide: () -> Unit, onCloseSelf: () -> Unit, windowTitle: String, colorScheme: ColorScheme,
    serverId: String, channelName: String, isChannel: Boolean,
    onDisconnectServer: () -> Unit, onOpenBuffer: (BufferKey) -> Unit,
    buffer: State<ChannelBuffer?>, displaySettings: State<WindowDisplaySettings>, ownNick: State<String>,
    scope: CoroutineScope, prefsRepo: WindowPrefsRepository, bufferKey: BufferKey,
    showCentral: MutableState<Boolean>, supportMap: State<Map<String, ServerSupport>>, connectedIds: State<Set<String>>
) {
    // Reading the states here makes this content recompose when any of them change.
    val buf = buffer.value; val d = displaySettings.value; val nick = ownNick.value
    // Any action other than "disconnect" closes a channel window but opens the server buffer for a
    // non-channel one. IRC commands do nothing if no client is registered for serverId. The prefs
    // savers aren't remembered, so they are rebuilt on every recomposition.
    ChannelScreen(
        onHide, onCloseSelf, windowTitle,
        buf, d, colorScheme, nick,
        remember(serverId, channelName, isChannel, onCloseSelf, onDisconnectServer, onOpenBuffer) {
            { action -> if (action == "disconnect") onDisconnectServer() else if (isChannel) onCloseSelf() else onOpenBuffer(BufferKey(serverId,channelName).copy(isServer=true)) }
        },
        remember(serverId, channelName) { { target, reason -> AppRepositoriesSingleton.ircClients[serverId]?.sendCommand("KICK",channelName,target,reason) } },
        remember(serverId, channelName) { { mode, target -> AppRepositoriesSingleton.ircClients[serverId]?.sendCommand("MODE",channelName,mode,target) } },
        remember(serverId, channelName) { { target -> AppRepositoriesSingleton.ircClients[serverId]?.sendCommand("INVITE",target,channelName) } },
        remember(serverId, channelName) { { text -> AppRepositoriesSingleton.ircClients[serverId]?.sendCommand("NOTICE",channelName,text) } },
        { scope.launch { prefsRepo.saveTimestamps(bufferKey,it) } },
        { scope.launch { prefsRepo.saveInputFontSize(bufferKey,it) } },
        { scope.launch { prefsRepo.saveFontSize(bufferKey,it) } },
        { scope.launch { prefsRepo.saveSideFontSize(bufferKey,it) } },
        { scope.launch { prefsRepo.saveSelectedFontSize(bufferKey,it) } },
        { scope.launch { prefsRepo.saveLang(bufferKey,it) } },
        { scope.launch { prefsRepo.saveFontFamily(bufferKey,it) } },
        { scope.launch { prefsRepo.saveHideEffects(bufferKey,it) } },
        if (isChannel) { remember{{ showCentral.value = true }} } else null
    )
    // The flag is only set to true through the callback passed for channels, and the close
    // callback resets it.
    if (showCentral.value) {
        // Moderation rights need the own nick (case-insensitive) in the user list with
        // canModerate. A null buffer or missing nick gives false. A missing ServerSupport entry
        // falls back to defaults.
        ChannelCentralWindow(channelName, buffer.value, supportMap.value[serverId]?:ServerSupport(),
            buffer.value?.users?.any{it.nick.equals(ownNick.value,true)&&it.canModerate}==true,
            serverId in connectedIds.value, colorScheme, AppFonts.familyFor(displaySettings.value.fontId),
            remember{{ showCentral.value=false }},
            remember(serverId,channelName){{ AppRepositoriesSingleton.ircClients[serverId]?.sendCommand("MODE",channelName) }},
            remember(serverId,channelName){{t: String -> AppRepositoriesSingleton.ircClients[serverId]?.sendCommand("TOPIC",channelName,t) }},
            remember(serverId,channelName){{mode -> AppRepositoriesSingleton.ircClients[serverId]?.sendCommand("MODE",channelName,mode) }}
        )
    }
}
