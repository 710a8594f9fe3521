/*
 * Drives the channel window content, the channel-central dialog content and ChannelInputHandler
 * against a real loopback socket, and checks the exact IRC lines each user action sends.
 * TestServer listens on a free port and asks ConnectionManager to connect to it. It consumes the
 * client's first two lines, then sends a welcome and a 005 with MODES=2, and waits until the
 * client has recorded that limit, so later mode commands are split two per line. Each test uses
 * its own server id because ConnectionManager and its buffers are one shared object. server.next()
 * blocks up to five seconds for a line, so assertions on it also check the order of sends.
 */
package ui

import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.window.FrameWindowScope
import data.AliasRepository
import data.BanEntry
import data.BufferKey
import data.ChannelBuffer
import data.ChannelUser
import data.MessageHistoryRepository
import data.ServerConfig
import data.ServerSupport
import data.WindowPrefsRepository
import data.storageId
import irc.ConnectionManager
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail

/** Wait up to five seconds for [condition]. */
private fun waitFor(condition: () -> Boolean) {
    // Polls every 10 ms; fail throws once the deadline passes, which ends the loop as a test
    // failure.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(10)
    }
}

/** A loopback IRC server for server [id]: registers the client with MODES=2, then reads its lines. */
private class TestServer(id: String) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port. The timeout makes accept fail instead of hanging if
     * the client never connects.
     */
    private val listener = ServerSocket(0).apply { soTimeout = 5000 }
    private val client: Socket
    /**
     * Lazy because properties initialise in declaration order, and client is only assigned later
     * in init, after accept returns.
     */
    private val reader by lazy { client.getInputStream().bufferedReader() }

    init {
        ConnectionManager.connect(ServerConfig(id, id, "127.0.0.1", listener.localPort, false, "me", "", ""))
        client = listener.accept().apply { soTimeout = 5000 }
        // Discards the two lines the client sends on connecting, before the server speaks.
        next(); next()
        client.getOutputStream().write(":srv 001 me :Hi\r\n:srv 005 me MODES=2 :are supported\r\n".toByteArray())
        waitFor { ConnectionManager.supportFor(id).modesPerLine == 2 }
    }

    /**
     * readLine returns null once the client closes, which fails the test here.
     */
    fun next(): String = reader.readLine() ?: fail("closed")

    override fun close() {
        listener.close()
        client.close()
    }
}

@Suppress("UNCHECKED_CAST")
private fun <T> absent(): T = null as T

/** The window scope for content under test: headless there is no window, and no drag reads it. */
private object NoWindow : FrameWindowScope {
    /**
     * The getter yields null typed as ComposeWindow, so the content under test must never read it.
     */
    override val window: ComposeWindow get() = absent()
}

@OptIn(ExperimentalTestApi::class)
class ChannelWindowTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own temp directory
     * for history and prefs.
     */
    private val dir: File = Files.createTempDirectory("chan").toFile()

    init {
        // Runs before any test body, so history is set up before TestServer connects.
        ConnectionManager.init(MessageHistoryRepository(dir))
    }

    @Test
    fun typedLineUserMenuAndSettingsReachServerAndPrefs() = TestServer("cw1").use { server ->
        val prefs = WindowPrefsRepository(dir)
        val key = BufferKey("cw1", "#chan")
        // Set by the hide callback given to ChannelWindowContent and checked at the end.
        var hidden = false
        runComposeUiTest {
            setContent {
                // ChannelWindowContent returns a function that the trailing () calls inside the
                // composition.
                ChannelWindowContent(
                    darkColorScheme(), NoWindow, { hidden = true }, {}, "#chan", "cw1", "#chan", true, {}, {},
                    remember { mutableStateOf<ChannelBuffer?>(ChannelBuffer(key, users = listOf(ChannelUser("bob")))) },
                    prefs.settingsFor(key.storageId()).collectAsState(), remember { mutableStateOf("me") },
                    rememberCoroutineScope(), prefs, key, remember { mutableStateOf(false) },
                    ConnectionManager.serverSupport.collectAsState(), ConnectionManager.connectedIds.collectAsState()
                )()
            }
            // A pasted line break is dropped: one PRIVMSG, and the ban's MODE is the next line.
            onNode(hasSetTextAction()).performTextInput("hello there\r\nTOPIC #chan :x")
            onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
            assertEquals("PRIVMSG #chan :hello thereTOPIC #chan :x", server.next())
            // Sending clears the input field.
            onNode(hasSetTextAction()).assertTextEquals("")

            // The user list's menu bans and kicks, or asks for a reason first.
            onNodeWithText("bob").performMouseInput { rightClick() }
            onNodeWithText("Ban").performClick()
            // Ban sends the mask nick!*@* and then a kick with an empty reason, in that order.
            assertEquals(listOf("MODE #chan +b bob!*@*", "KICK #chan bob :"), listOf(server.next(), server.next()))
            onNodeWithText("bob").performMouseInput { rightClick() }
            onNodeWithText("Kick (reason)...").performClick()
            // The line break in the typed reason is dropped too, so QUIT ends up as part of the
            // reason text.
            onAllNodes(hasSetTextAction())[0].performTextInput("flood\nQUIT")
            onNodeWithText("OK").performClick()
            assertEquals("KICK #chan bob :floodQUIT", server.next())

            onNodeWithContentDescription("Window settings").performClick()
            onNodeWithText("Nick colours").performClick()
            waitForIdle()
            // waitForIdle lets the click's effects finish, and a second repository on the same
            // directory reads the setting back.
            assertFalse(WindowPrefsRepository(dir).settingsFor(key.storageId()).value.nickColorsEnabled)

            onNodeWithContentDescription("Hide window").performClick()
            assertTrue(hidden)
        }
    }

    @Test
    fun channelCentralToggleAndUnbanSendModeLines() = TestServer("cw2").use { server ->
        val buffer = ChannelBuffer(BufferKey("cw2", "#chan"), modes = mapOf('n' to ""), bans = listOf(BanEntry("bad!*@*")), bansLoaded = true)
        runComposeUiTest {
            // The dialog around it needs a display; the content gets what ChannelWindowInnerContent hands it.
            setContent {
                ChannelCentralContent(
                    "#chan", buffer, ServerSupport(), true, true, FontFamily.Monospace,
                    RequestChannelInfo("cw2", "#chan"), ChannelModeChange("cw2", "#chan"), RemoveBans("cw2", "#chan")
                )
            }
            // Opening the content asks for the channel modes first and then the ban list.
            assertEquals(listOf("MODE #chan", "MODE #chan +b"), listOf(server.next(), server.next()))
            onNodeWithText("No messages from outside").performClick()
            // Mode n is set in buffer.modes, so its toggle starts on and a click unsets it.
            assertEquals("MODE #chan -n", server.next())
            onAllNodesWithText("Unban")[0].performClick()
            // Unban removes the ban by its stored mask.
            assertEquals("MODE #chan -b bad!*@*", server.next())
        }
    }

    @Test
    fun inputHandlerRules() = TestServer("cw3").use { server ->
        if (System.getenv("APPDATA") == null) System.setProperty("user.home", dir.path)
        AliasRepository.init()
        // Defines one alias, /tst; the offline /reload below counts it.
        AliasRepository.activeFile.writeText("/tst = path:{arg}\n")
        val opened = mutableListOf<BufferKey>()
        var closed = 0
        // The channel flag follows a leading #. The callbacks count closes and record the buffers
        // the handler asks to open.
        fun handler(id: String, name: String) =
            ChannelInputHandler(id, name, name.startsWith("#"), { closed++ }, {}, { opened += it })
        // Gives null when the buffer or its last message is missing, so the !! below fails the
        // test.
        fun lastLine(id: String, name: String) = ConnectionManager.buffers.value[BufferKey(id, name)]?.messages?.lastOrNull()?.rawText

        // Offline: a notice instead of a send, but /reload and aliases work.
        val offline = handler("cw-off", "#x")
        offline("hello")
        assertTrue(lastLine("cw-off", "#x")!!.startsWith("Not connected"))
        offline("/reload")
        assertEquals("Aliases reloaded (1 aliases loaded)", lastLine("cw-off", "#x"))
        offline("/tst")
        // Running /tst offline adds no new line, so the reload message is still the last one.
        assertEquals("Aliases reloaded (1 aliases loaded)", lastLine("cw-off", "#x"))

        val chan = handler("cw3", "#chan")
        chan("/msg bob hi there")
        assertEquals("PRIVMSG bob :hi there", server.next())
        chan("/me waves")
        assertEquals("PRIVMSG #chan :\u0001ACTION waves\u0001", server.next())
        // None of these send anything: the next line is the /op's.
        chan("/query carol")
        handler("cw3", "bob")("/part")
        chan("/tst")
        chan("/op a b c")
        // /query only opens carol's buffer. /part in bob's query closes it through the callback
        // without sending anything.
        assertEquals(listOf(BufferKey("cw3", "carol")), opened)
        assertEquals(1, closed)
        // MODES=2 caps the modes per line, so three ops become +oo and then +o.
        assertEquals("MODE #chan +oo a b", server.next())
        assertEquals("MODE #chan +o c", server.next())

        // Each pair is a typed command and the exact line it must send. A first argument naming a
        // channel or nick becomes the target; otherwise the line goes to #chan.
        val sent = listOf(
            "/ban bob" to "MODE #chan +b bob!*@*",
            "/unban *!*@evil.host" to "MODE #chan -b *!*@evil.host",
            "/mode" to "MODE #chan",
            "/mode +m" to "MODE #chan +m",
            "/mode me +i" to "MODE me +i",
            "/topic a new topic" to "TOPIC #chan :a new topic",
            "/topic #other" to "TOPIC #other",
            "/kick bob spamming again" to "KICK #chan bob :spamming again",
        )
        sent.forEach { (typed, line) ->
            chan(typed)
            // The typed command is the failure message, which names the failing case.
            assertEquals(line, server.next(), typed)
        }
    }
}
