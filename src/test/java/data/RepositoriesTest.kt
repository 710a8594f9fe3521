/*
 * Checks that the repositories write to disk and read back through fresh instances. Each test
 * builds new repository objects on the same temporary directory, so what is asserted came from the
 * files, not from memory. It covers server configs without plain connect commands, window settings
 * and bounds, and trimmed message history with an unreadable file set aside.
 */
package data

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RepositoriesTest {
    /**
     * Kept as a field, so each JUnit per-test instance gets its own new directory.
     */
    private val dir: File = Files.createTempDirectory("repos").toFile()

    @Test
    fun savedServersReadBackWithoutPlainConnectCommands() {
        val config = ServerConfig("s1", "Local", "127.0.0.1", 6667, false, "me", "#a,#b", "PRIVMSG NickServ :IDENTIFY secret")
        ServerRepository(dir).save(config)
        // A separate instance saves s2, so finding both ids below shows the second save kept the
        // first.
        ServerRepository(dir).save(config.copy(id = "s2", label = "Other"))

        val text = File(dir, "servers.json").readText()
        assertFalse(text.contains("IDENTIFY secret"))
        val loaded = ServerRepository(dir).servers.value
        assertEquals(listOf("s1", "s2"), loaded.map { it.id })
        // Where DPAPI can seal, the commands come back; elsewhere they were never written.
        val expected = if (Dpapi.available) config.connectCommands else ""
        assertEquals(config.copy(connectCommands = expected), loaded[0])
    }

    @Test
    fun windowSettingsAndBoundsSurviveRestart() {
        val id = BufferKey("s1", "#Chan").storageId()
        WindowPrefsRepository(dir).apply {
            setAlpha(id, 0.5f)
            setFontSize(id, 17f)
            setShowUserList(id, false)
            setWindowBounds(id, WindowBounds(10f, 20f, 300f, 200f))
        }
        val again = WindowPrefsRepository(dir)
        val s = again.settingsFor(id).value
        assertEquals(0.5f, s.backgroundAlpha)
        // A stored size is snapped to one the picker offers.
        assertEquals(16f, s.fontSize)
        assertFalse(s.showUserList)
        assertEquals(WindowBounds(10f, 20f, 300f, 200f), again.boundsFor(id))
        // An id never written has no bounds.
        assertNull(again.boundsFor("s1/#other"))
    }

    @Test
    fun historyKeepsNewestAndSetsUnreadableFileAside() {
        val key = BufferKey("s1", "#chan")
        val messages = (1..510).map { IrcMessage(it.toLong(), MessageKind.CHAT, "bob", "line $it", "#chan") }
        MessageHistoryRepository(dir).saveMessages(key, messages)
        val loaded = MessageHistoryRepository(dir).loadMessages(key)
        assertEquals(500, loaded.size)
        assertEquals("line 11", loaded.first().rawText)
        assertEquals(MessageKind.CHAT, loaded.first().kind)

        val file = File(dir, "history").listFiles()!!.single()
        // The one history file is overwritten with invalid JSON; loading then gives an empty list,
        // and a file with .corrupt appended exists beside it.
        file.writeText("{not json")
        assertTrue(MessageHistoryRepository(dir).loadMessages(key).isEmpty())
        assertTrue(File(file.parentFile, file.name + ".corrupt").exists())
    }
}
