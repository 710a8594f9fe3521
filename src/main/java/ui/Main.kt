/*
 * Starts the program: loads aliases, creates the data folder and the repositories over it, gives
 * ConnectionManager the history store, then runs the main window.
 */
package ui

import androidx.compose.ui.window.application
import data.AliasRepository
import data.MessageHistoryRepository
import data.ServerRepository
import data.WindowPrefsRepository
import irc.ConnectionManager
import java.io.File

/**
 * Start of the program. The aliases are loaded first, because reload and tryRunAlias read the
 * file chosen there; the data lives in the same folder, "wIRC" under APPDATA.
 */
fun main() {
    AliasRepository.init()
    // mkdirs leaves an existing folder as it is.
    val dataDir = File(AliasRepository.appDataRoot(), "wIRC").apply { mkdirs() }
    val history = MessageHistoryRepository(dataDir)
    val prefsRepo = WindowPrefsRepository(dataDir)
    val serverRepo = ServerRepository(dataDir)
    ConnectionManager.init(history)
    application {
        MainWindow(serverRepo, prefsRepo)
    }
}
