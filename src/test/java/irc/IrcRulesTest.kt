/*
 * Checks the IRC rules the client relies on: splitting a raw line into prefix, command and
 * parameters, comparing nicks under IRC case folding, applying channel modes from the server's
 * advertised CHANMODES and PREFIX, and loading and saving history. ConnectionManager is one shared
 * object, so each test uses its own server id ("r-modes", "r-history") to keep its buffers apart.
 * The mode test depends on call order: the 005 line must come first, because it sets which modes
 * take parameters and which prefixes are user modes.
 */
package irc

import data.BufferKey
import data.IrcMessage
import data.MessageHistoryRepository
import data.MessageKind
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IrcRulesTest {
    @Test
    fun parsesPrefixTrailingAndBareCommands() {
        // Only the first " :" starts the trailing parameter, so the later ":)" stays inside it.
        val privmsg = ParsedLine.parse(":n!u@h PRIVMSG #c :hi :) there")
        assertEquals(ParsedLine("n!u@h", "PRIVMSG", listOf("#c", "hi :) there")), privmsg)
        assertEquals("n", privmsg!!.nick)
        assertEquals(ParsedLine(null, "PING", listOf("x")), ParsedLine.parse("PING :x"))
        assertEquals(ParsedLine(null, "MODE", listOf("#c", "+k", "key")), ParsedLine.parse("MODE #c +k key\r\n"))
        // The command is upper-cased, so "quit" parses as QUIT with no parameters.
        assertEquals(ParsedLine("srv", "QUIT", emptyList()), ParsedLine.parse(":srv quit"))
        assertNull(ParsedLine.parse(""))
        // A prefix with no command gives null, as an empty line does.
        assertNull(ParsedLine.parse(":srv"))
    }

    @Test
    fun sameNickFoldsIrcCase() {
        // Under IRC case folding, the characters [ ] \ ~ are the upper-case forms of { } | ^.
        assertTrue(ConnectionManager.sameNick("Nick[]\\~", "nick{}|^"))
        assertFalse(ConnectionManager.sameNick("nick", "nick_"))
        assertFalse(ConnectionManager.sameNick("nick", "nack"))
    }

    @Test
    fun modeChangesTakeTheirParameters() {
        fun handle(raw: String) = ConnectionManager.handleLine("r-modes", ParsedLine.parse(raw)!!)
        handle(":srv 005 me CHANMODES=beI,k,l,imnst PREFIX=(qaohv)~&@%+ :are supported")
        handle(":srv 353 me = #m :~@boss +al op")
        // Parameters are taken in order by the modes that need them: i takes none, k takes secret,
        // l takes 10, -o takes op, +b takes *!*@bad and -q takes boss. That leaves boss with o, al
        // with v and op with nothing.
        handle(":op!u@h MODE #m +ikl-o+b-q secret 10 op *!*@bad boss")
        val buf = ConnectionManager.buffers.value[BufferKey("r-modes", "#m")]!!
        assertEquals(mapOf('i' to "", 'k' to "secret", 'l' to "10"), buf.modes)
        assertEquals(listOf("boss" to "o", "al" to "v", "op" to ""), buf.users.map { it.nick to it.modes })
        assertEquals(listOf("*!*@bad"), buf.bans.map { it.mask })
        // -l takes no parameter, so *!*@ok belongs to +e and secret to -k.
        handle(":op!u@h MODE #m -l+e-k *!*@ok secret")
        assertEquals(mapOf('i' to ""), ConnectionManager.buffers.value[BufferKey("r-modes", "#m")]!!.modes)
    }

    @Test
    fun historyIsReadOnFirstUseAndWrittenOnFlush(@TempDir dir: File) {
        val repo = MessageHistoryRepository(dir)
        val key = BufferKey("r-history", "#h")
        // The log holds a message before init, so the buffer must load it on first use rather than
        // start empty.
        repo.saveMessages(key, listOf(IrcMessage(1, MessageKind.CHAT, "a", "old", "#h")))
        ConnectionManager.init(repo)
        ConnectionManager.addSystemMessage("r-history", "#h", "new")
        val messages = ConnectionManager.buffers.value[key]!!.messages
        assertEquals(listOf("old", "new"), messages.map { it.rawText })
        // Seqs follow the log, which the scrollback's selection relies on.
        assertTrue(messages[0].seq < messages[1].seq)
        ConnectionManager.flushAllSaves()
        // Reading back through the repository shows both lines in log order.
        assertEquals(listOf("old", "new"), repo.loadMessages(key).map { it.rawText })
    }
}
