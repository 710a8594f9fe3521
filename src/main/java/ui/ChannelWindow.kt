/*
 * Opens one undecorated, transparent desktop window for a single IRC channel or private-message
 * buffer, along with two helpers its commands use. ChannelWindow collects connection-wide flows
 * from ConnectionManager and this buffer's settings from the prefs repository. It narrows them to
 * this buffer's entry and the server's own nick through derived state, then hands everything to
 * ChannelWindowContent for rendering. withConnection sends a command to the live connection, and
 * topicCommand turns /topic arguments into a raw TOPIC line.
 */
package ui

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window

import data.BufferKey
import data.WindowPrefsRepository
import data.isChannelName
import data.storageId

import irc.ConnectionManager
import irc.IrcConnection

// ---------------------------------------------------------------------------
// Channel window — top-level composable that owns the window lifecycle.
// ---------------------------------------------------------------------------

private const val NOT_CONNECTED_TEXT = "Not connected - use Connect in wIRC main to reconnect"

/**
 * Resolve the IRC connection for a channel-window command, or print a clear
 * "not connected" line into the buffer and do nothing.
 */
internal fun withConnection(serverId: String, windowName: String, action: (IrcConnection) -> Unit) {
    // A null result means the server has no live connection, so the action is skipped rather than
    // queued.
    val conn = ConnectionManager.connectionFor(serverId)
    if (conn != null) {
        action(conn)
    } else {
        // The notice lands in this window's own buffer, so the user sees why their command did
        // nothing.
        ConnectionManager.addSystemMessage(serverId, windowName, NOT_CONNECTED_TEXT)
    }
}

/**
 * Build the IRC TOPIC command for `/topic`. `/topic #chan text...` names the
 * channel explicitly; `/topic text...` topics the window's
 * own channel. Blank text queries the topic.
 */
internal fun topicCommand(channelName: String, args: String): String {
    // With no space the whole argument becomes firstWord, so "/topic #b" targets #b with empty
    // text and yields the query form "TOPIC #b".
    val firstWord = args.substringBefore(' ')
    // For window #a, the argument "#b hello world" gives "TOPIC #b :hello world", while "hi there"
    // gives "TOPIC #a :hi there".
    val (chan, newTopic) = if (isChannelName(firstWord)) {
        firstWord to args.substringAfter(' ', "")
    } else {
        channelName to args
    }
    // The colon marks the topic as IRC's trailing parameter, so a multi-word topic reaches the
    // server as one value.
    return if (newTopic.isBlank()) "TOPIC $chan" else "TOPIC $chan :$newTopic"
}

/**
 * Channel / PM window.
 *
 * State ([showCentral]) and side-effect setup ([WindowSnapping]) live here;
 * rendering is delegated to [ChannelWindowContent].
 */
@Composable
fun ChannelWindow(
    bufferKey: BufferKey,
    prefsRepo: WindowPrefsRepository,
    colorScheme: ColorScheme,
    visible: Boolean,
    onHide: () -> Unit,
    onOpenBuffer: (BufferKey) -> Unit,
    onCloseSelf: () -> Unit,
    onDisconnectServer: () -> Unit
) {
    val serverId = bufferKey.serverId
    val channelName = bufferKey.name
    val windowTitle = if (isChannelName(channelName)) channelName else "PM: $channelName"
    val scope = rememberCoroutineScope()
    val isChannel = isChannelName(channelName)

    // ----- State -----
    val showCentral = remember { mutableStateOf(false) }

    // Server support flags
    val supportMap = ConnectionManager.serverSupport.collectAsState()
    val connectedIds = ConnectionManager.connectedIds.collectAsState()

    val displaySettings = prefsRepo.settingsFor(bufferKey.storageId()).collectAsState()
    // Read only this buffer's entry through a derived state.
    val buffers by ConnectionManager.buffers.collectAsState()
    // The derived state follows the whole buffers map but only notifies readers when this key's
    // entry changes; keying remember on bufferKey rebuilds it if the window is reused for another
    // buffer.
    val buffer = remember(bufferKey) {
        derivedStateOf { buffers[bufferKey] }
    }
    val ownNicks by ConnectionManager.ownNicksFlow.collectAsState()
    val ownNick = remember(serverId) {
        // An empty string stands in until the server reports a nick for this connection.
        derivedStateOf { ownNicks[serverId] ?: "" }
    }

    // Size and position are stored under the buffer's storage id, so reopening a buffer restores
    // its last geometry; 800×600 applies only when nothing is stored.
    val windowState = rememberPersistentWindowState(prefsRepo, bufferKey.storageId(),
        DpSize(800.dp, 600.dp))

    val lineGap = rememberLineGap()
    // The same lineGap is also provided to the content below, so snapping and rendering use one
    // value.
    WindowSnapping(windowState, lineGap)

    // visible hides the window without disposing it, while onCloseRequest removes the buffer's
    // window altogether.
    Window(
        onCloseRequest = onCloseSelf,
        state = windowState,
        visible = visible,
        title = windowTitle,
        icon = painterResource("icon.png"),
        undecorated = true,
        transparent = true,
        resizable = true
    ) {
        TrayWindowBehavior(this, windowState, onHide)

        CompositionLocalProvider(LocalLineGap provides lineGap) {
        // ChannelWindowContent returns a composable function, which the trailing parentheses
        // invoke immediately inside the provider.
        ChannelWindowContent(
            colorScheme = colorScheme,
            windowScope = this,
            onHide = onHide,
            onCloseSelf = onCloseSelf,
            windowTitle = windowTitle,
            serverId = serverId,
            channelName = channelName,
            isChannel = isChannel,
            onDisconnectServer = onDisconnectServer,
            onOpenBuffer = onOpenBuffer,
            bufferState = buffer,
            displaySettingsState = displaySettings,
            ownNickState = ownNick,
            scope = scope,
            prefsRepo = prefsRepo,
            bufferKey = bufferKey,
            showCentralState = showCentral,
            supportMapState = supportMap,
            connectedIdsState = connectedIds
        )()
        }
    }
}
