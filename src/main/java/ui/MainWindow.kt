/*
 * Holds the application's window state. openKeys lists the open chat windows, and hidden is the
 * subset not on screen. Every open request, whether from ConnectionManager or from a chat window,
 * goes through one open function. That function uses the buffer's own key and shows the window
 * again if it was hidden. The main window shows the main buffer and the server list, and the tray
 * lists hidden windows. Closing a chat window removes its key from both collections. Closing the
 * main window saves and exits.
 */
package ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import data.BufferKey
import data.MAIN_BUFFER_KEY
import data.ServerConfig
import data.ServerRepository
import data.WindowPrefsRepository
import data.isChannelName
import irc.ConnectionManager
import irc.displayRawText
import irc.parseMircToAnnotatedString
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The main window ("wIRC main") and the application's other windows: one [ChannelWindow] for each
 * open channel or query, the server edit dialog, and the tray icon where the desktop has a tray.
 * Closing the main window flushes the histories and ends the program.
 */
@Composable
fun ApplicationScope.MainWindow(serverRepo: ServerRepository, prefsRepo: WindowPrefsRepository) {
    // The order here is the order in which windows are created and listed.
    val openKeys = remember { mutableStateListOf<BufferKey>() }
    val hidden = remember { mutableStateSetOf<BufferKey>() }
    val colorScheme = remember { darkColorScheme() }
    val mainState = rememberWindowState(size = DpSize(900.dp, 600.dp))
    // Filled once the main window exists, so the tray can bring it to the front.
    var mainWindow by remember { mutableStateOf<ComposeWindow?>(null) }
    // Add server opens the dialog with no config, Edit with the server's.
    var dialogOpen by remember { mutableStateOf(false) }
    // null means the dialog adds a new server.
    var editing by remember { mutableStateOf<ServerConfig?>(null) }

    // A window shows the buffer under the key the buffer is kept under (channel names match in
    // any case). A request for a key that is already open shows its window again if it was hidden.
    val open: (BufferKey) -> Unit = { requested ->
        val bufferKey = ConnectionManager.openBuffer(requested)
        if (bufferKey !in openKeys) openKeys += bufferKey
        hidden -= bufferKey
    }
    // Collects for as long as the main window composable lives.
    LaunchedEffect(Unit) { ConnectionManager.openRequests.collect { open(it) } }
    // The main buffer's saved lines show from the start.
    remember { ConnectionManager.openBuffer(MAIN_BUFFER_KEY) }

    // Before the window reference is set, this only un-minimizes the window.
    val showMain: () -> Unit = {
        mainState.isMinimized = false
        mainWindow?.toFront()
    }
    // Checked once. Without a tray, hidden windows can be reached only through the main window's
    // list.
    if (remember { java.awt.SystemTray.isSupported() }) {
        Tray(
            icon = painterResource("icon.png"),
            tooltip = "wIRC main",
            onAction = showMain,
            menu = {
                Item("wIRC main", onClick = showMain)
                for (bufferKey in openKeys.filter { it in hidden }) {
                    // The tray menu lists only hidden windows, and clicking one shows it again.
                    Item(bufferWindowTitle(bufferKey), onClick = { hidden -= bufferKey })
                }
            },
        )
    }

    // Only the main window's close ends the program, after the histories are flushed.
    Window(
        onCloseRequest = {
            ConnectionManager.flushAllSaves()
            exitApplication()
        },
        state = mainState,
        title = "wIRC main",
        icon = painterResource("icon.png"),
    ) {
        // The window reference is stored once per native window.
        LaunchedEffect(window) { mainWindow = window }
        MaterialTheme(colorScheme = colorScheme) {
            Surface(modifier = Modifier.fillMaxSize()) {
                // onEdit sets the config before opening, so the dialog shows that server.
                MainWindowContent(
                    serverRepo,
                    openKeys,
                    hidden,
                    onEdit = { editing = it; dialogOpen = true },
                    onAdd = { editing = null; dialogOpen = true },
                    onShow = { hidden -= it },
                )
            }
        }
        if (dialogOpen) {
            // Both outcomes only close the dialog here.
            ServerEditDialog(serverRepo, editing, onDismiss = { dialogOpen = false }, onSave = { dialogOpen = false })
        }
    }

    // key(bufferKey) ties each ChannelWindow's remembered state to its key, so closing one window
    // does not shift state onto another.
    for (bufferKey in openKeys) {
        key(bufferKey) {
            // A hidden window stays composed with visible false; only onCloseSelf removes it.
            ChannelWindow(
                bufferKey = bufferKey,
                prefsRepo = prefsRepo,
                colorScheme = colorScheme,
                visible = bufferKey !in hidden,
                onHide = { hidden += bufferKey },
                onOpenBuffer = open,
                onCloseSelf = {
                    openKeys -= bufferKey
                    hidden -= bufferKey
                },
                onDisconnectServer = { ConnectionManager.disconnect(bufferKey.serverId, openKeys.toList()) },
            )
        }
    }
}

/**
 * The main window's inside: the main buffer's lines on the left; on the right the saved servers
 * with their status and Connect / Disconnect / Edit, Add server, and the open channel and query
 * windows, where a click shows a hidden one again.
 */
@Composable
internal fun MainWindowContent(
    serverRepo: ServerRepository,
    openKeys: List<BufferKey>,
    hidden: Set<BufferKey>,
    onEdit: (ServerConfig) -> Unit,
    onAdd: () -> Unit,
    onShow: (BufferKey) -> Unit,
) {
    // Each collected flow recomposes this content when it changes.
    val servers by serverRepo.servers.collectAsState()
    val statuses by ConnectionManager.statuses.collectAsState()
    val buffers by ConnectionManager.buffers.collectAsState()
    // No main buffer yet means an empty list.
    val lines = buffers[MAIN_BUFFER_KEY]?.messages.orEmpty()
    val listState = rememberLazyListState()
    // Formats times in the default time zone, created once.
    val timeFormat = remember { SimpleDateFormat("HH:mm") }
    // Sticks to the newest line.
    LaunchedEffect(lines.size) {
        // Keyed on the count, so the view jumps to the newest line whenever lines are added or
        // removed.
        if (lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex)
    }
    Row(modifier = Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxHeight()) {
            // seq is the item key, so it must be unique within the list.
            items(lines, key = { it.seq }) { msg ->
                val color = LocalContentColor.current
                // The "HH:mm" time comes first, then the sender's text with mIRC formatting in the
                // current content colour.
                Text(rowPrefix(msg, timeFormat.format(Date(msg.timestampMillis)), color, color) +
                    parseMircToAnnotatedString(displayRawText(msg.sender, msg.rawText), color))
            }
        }
        // A fixed 340dp column that scrolls on its own when the server list grows.
        Column(modifier = Modifier.width(340.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
            Text("Servers", style = MaterialTheme.typography.titleMedium)
            for (server in servers) {
                Text("${server.label} (${server.host}:${server.port})")
                // A server with no status entry shows "Not connected".
                Text(statuses[server.id] ?: "Not connected", style = MaterialTheme.typography.bodySmall)
                Row {
                    TextButton(onClick = { ConnectionManager.connect(server) }) { Text("Connect") }
                    // Passes a snapshot of the open keys, not the live list.
                    TextButton(onClick = { ConnectionManager.disconnect(server.id, openKeys.toList()) }) { Text("Disconnect") }
                    TextButton(onClick = { onEdit(server) }) { Text("Edit") }
                }
            }
            OutlinedButton(onClick = onAdd) { Text("Add server") }
            Text("Windows", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
            for (bufferKey in openKeys) {
                // Falls back to the server id when no saved server has that id.
                val label = servers.firstOrNull { it.id == bufferKey.serverId }?.label ?: bufferKey.serverId
                val state = if (bufferKey in hidden) " (hidden)" else ""
                // Reads, for example, "#chat - home (hidden)".
                TextButton(onClick = { onShow(bufferKey) }) { Text("${bufferWindowTitle(bufferKey)} - $label$state") }
            }
        }
    }
}

/** The title a [ChannelWindow] shows for [bufferKey]: the channel, or "PM: nick" for a query. */
private fun bufferWindowTitle(bufferKey: BufferKey): String =
    if (isChannelName(bufferKey.name)) bufferKey.name else "PM: ${bufferKey.name}"
