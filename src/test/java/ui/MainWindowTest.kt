/*
 * Tests the server edit dialog's save logic directly, and the main window's connect flow against a
 * loopback socket. serverEditDialogSave takes the repository, the server being edited or null, a
 * callback that receives the built ServerConfig, and the dialog's field states. The first test
 * traces how ids, labels and ports are derived from these inputs. The second renders
 * MainWindowContent over a repository holding one loopback server, clicks Connect, and waits for
 * the registration lines and then for the status and messages to appear.
 */
package ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import data.MessageHistoryRepository
import data.ServerConfig
import data.ServerRepository
import irc.ConnectionManager
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MainWindowTest {
    private val dir: File = Files.createTempDirectory("main").toFile()

    @Test
    fun serverEditDialogSaveNumbersNewServersKeepsEditedIdsAndFallsBack() {
        val repo = ServerRepository(dir)
        val saved = mutableListOf<ServerConfig>()
        // The host is given with surrounding spaces; the saved configs show it trimmed.
        fun save(existing: ServerConfig?, label: String, port: String, tls: Boolean) = serverEditDialogSave(
            repo, existing, { saved += it }, mutableStateOf(" irc.example "), mutableStateOf(label),
            mutableStateOf(port), mutableStateOf(tls), mutableStateOf("me"), mutableStateOf("#a"), mutableStateOf(""),
        )
        // With no existing server, the id is the next number, so an empty repository gives s1.
        save(null, "First", "7000", false)
        assertEquals(ServerConfig("s1", "First", "irc.example", 7000, false, "me", "#a", ""), saved.last())
        // With s1 and s7 stored, the next new id is s8, one above the highest, not s2 or s3.
        repo.save(ServerConfig("s7", "Seven", "irc.seven", 6667, false, "me"))
        // A port that is not a number falls back to the TLS default; a blank label to the host.
        save(null, " ", "x", true)
        assertEquals(ServerConfig("s8", "irc.example", "irc.example", 6697, true, "me", "#a", ""), saved.last())
        // Editing keeps the id s8; with TLS off, the empty port falls back to 6667.
        save(saved.last(), "Edited", "", false)
        assertEquals(ServerConfig("s8", "Edited", "irc.example", 6667, false, "me", "#a", ""), saved.last())
        // A new repository on the same directory lists all three, in the order they were added.
        assertEquals(listOf("s1", "s7", "s8"), ServerRepository(dir).servers.value.map { it.id })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun mainWindowListsServerAndConnectRegisters() = runComposeUiTest {
        // Port 0 picks a free port. The timeout makes accept and reads fail instead of hanging.
        ServerSocket(0).use { server ->
            server.soTimeout = 5000
            ConnectionManager.init(MessageHistoryRepository(dir))
            val repo = ServerRepository(dir)
            repo.save(ServerConfig("s1", "Loopback", "127.0.0.1", server.localPort, false, "tester"))
            // Only the repository matters here; the other arguments are empty or do nothing.
            setContent { MainWindowContent(repo, emptyList(), emptySet(), {}, {}, {}) }
            onNodeWithText("Loopback", substring = true).assertExists()

            onNodeWithText("Connect").performClick()
            server.accept().use { client ->
                client.soTimeout = 5000
                val reader = client.getInputStream().bufferedReader()
                // Reads until both registration lines have come; a read timeout fails the test.
                val seen = mutableSetOf<String>()
                while (!seen.containsAll(listOf("NICK", "USER"))) {
                    // Only the command word is kept, upper-cased, so the order and case of NICK
                    // and USER do not matter.
                    seen += reader.readLine().substringBefore(' ').uppercase()
                }
                // The newest status shows beside the server, and the status lines in the main buffer.
                waitUntil(timeoutMillis = 5000) {
                    val status = ConnectionManager.statuses.value["s1"]
                    // The status changes as the connection proceeds, so it is read again on each
                    // poll until the shown text matches.
                    status != null && onAllNodesWithText(status).fetchSemanticsNodes().isNotEmpty()
                }
                // Matches a status line by the text that follows its timestamp bracket.
                waitUntil(timeoutMillis = 5000) { onAllNodesWithText("] [Loopback] ", substring = true).fetchSemanticsNodes().isNotEmpty() }
                // A service's notice shows its sender, and its mIRC codes as styles, not characters.
                client.getOutputStream().write(":NickServ!s@h NOTICE tester :\u0002Nick\u0002 is \u000304taken\r\n".toByteArray())
                waitUntil(timeoutMillis = 5000) { onAllNodesWithText("-NickServ- [Loopback] Nick is taken", substring = true).fetchSemanticsNodes().isNotEmpty() }
                // Disconnects s1 while the client socket is still open.
                ConnectionManager.disconnect("s1", emptyList())
            }
        }
    }
}
