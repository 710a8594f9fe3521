/*
 * Drives ConnectionManager against a loopback server that the test plays line by line. TestServer
 * listens on a free port, accepts the manager's connection and exchanges raw IRC lines, while
 * waitFor polls the manager's shared state until an expected change shows. A coroutine records
 * every window open request into a list the tests check. The manager is one shared object, so each
 * test uses its own server id (c1, c2, c3) to keep buffers and statuses apart.
 */
package irc

import data.BufferKey
import data.ChannelBuffer
import data.MessageKind
import data.ServerConfig
import java.io.BufferedReader
import java.io.Writer
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail

/** The IRC server side of one loopback connection, driven line by line by the test. */
private class TestServer : AutoCloseable {
    /**
     * Port 0 asks for any free port; the 5-second timeout makes accept and reads throw instead of
     * hanging a test.
     */
    private val listener = ServerSocket(0).apply { soTimeout = 5000 }
    private lateinit var client: Socket
    private lateinit var reader: BufferedReader
    private lateinit var writer: Writer

    /**
     * The config points at this listener with TLS off and nick "me"; the label is "L" plus the id,
     * which shows up in the disconnect notice.
     */
    fun config(id: String, autoJoin: String = "", commands: String = "") =
        ServerConfig(id, "L$id", "127.0.0.1", listener.localPort, false, "me", autoJoin, commands)

    /**
     * This must follow connect, since accept blocks until the manager dials in.
     */
    fun accept() {
        client = listener.accept().apply { soTimeout = 5000 }
        reader = client.getInputStream().bufferedReader()
        writer = client.getOutputStream().bufferedWriter()
    }

    fun send(vararg lines: String) {
        // Lines end in CRLF, the IRC line ending, and are flushed together.
        lines.forEach { writer.write("$it\r\n") }
        writer.flush()
    }

    /** The next line the client sent; fails after the read timeout. */
    fun next(): String = reader.readLine() ?: fail("connection closed")

    override fun close() {
        listener.close()
        // client is only set once accept has run.
        if (::client.isInitialized) client.close()
    }
}

private fun waitFor(what: String, condition: () -> Boolean) {
    // Polls every 10 ms for up to 5 s.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

private fun buffer(id: String, name: String): ChannelBuffer? = ConnectionManager.buffers.value[BufferKey(id, name)]

class ConnectionManagerServerTest {
    private val opened = CopyOnWriteArrayList<BufferKey>()
    /**
     * UNDISPATCHED runs the coroutine on this thread up to its first suspension inside collect, so
     * it is already collecting before any test body runs. The list is copy-on-write because
     * Default threads add to it while the test thread reads it.
     */
    private val collector = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
        ConnectionManager.openRequests.collect { opened += it }
    }

    @AfterEach
    fun stopCollecting() = collector.cancel()

    /** Connects [id] and answers registration with 001 and the end of the MOTD. */
    private fun registered(id: String): TestServer = TestServer().also { s ->
        ConnectionManager.connect(s.config(id))
        s.accept()
        // These two reads consume the NICK and USER lines sent on connect.
        s.next()
        s.next()
        s.send(":srv 001 me :Welcome", ":srv 376 me :End of MOTD")
        waitFor("registration") { ConnectionManager.isConnected(id) }
    }

    @Test
    fun connectRegistersThenSendsConnectCommandsThenJoins() = TestServer().use { s ->
        ConnectionManager.connect(s.config("c1", "#a, #b", "/PRIVMSG NickServ :identify pw\nMODE me +x"))
        // The connect commands were given with a leading slash and a newline separator, and
        // auto-join as a comma and a space.
        s.accept()
        assertEquals(listOf("NICK me", "USER me 0 * :me"), listOf(s.next(), s.next()))
        // A 433 makes the client retry with an underscore added, and the PING is answered with the
        // same token.
        s.send(":srv 433 * me :Nickname is already in use", "PING :tok")
        assertEquals(listOf("NICK me_", "PONG :tok"), listOf(s.next(), s.next()))
        s.send(":srv 001 me_ :Welcome", ":srv 005 me_ PREFIX=(ov)@+ MODES=4 :are supported", ":srv 376 me_ :End")
        // After the end of the MOTD, the commands go out without the slash, one per line, then a
        // single JOIN of both channels with the space dropped.
        assertEquals(
            listOf("PRIVMSG NickServ :identify pw", "MODE me +x", "JOIN #a,#b"),
            listOf(s.next(), s.next(), s.next()),
        )
        s.send(":me_!u@h JOIN #a")
        waitFor("window request") { BufferKey("c1", "#a") in opened }
        assertTrue(ConnectionManager.isConnected("c1"))
        assertEquals("me_", ConnectionManager.ownNicksFlow.value["c1"])
        // This value comes from the 005 MODES=4 token.
        assertEquals(4, ConnectionManager.supportFor("c1").modesPerLine)
        assertEquals("Connected", ConnectionManager.statuses.value["c1"])
    }

    @Test
    fun incomingTrafficLandsInBuffersAndUserLists() = registered("c2").use { s ->
        s.send(
            ":me!u@h JOIN #chan", ":srv 353 me = #chan :me @op +v plain", ":srv 366 me #chan :End",
            ":bob!u@h JOIN #Chan", ":op!u@h PRIVMSG #chan :hello", ":op!u@h PRIVMSG #chan :\u0001ACTION waves\u0001",
            ":bob!u@h PRIVMSG me :psst", ":bob!u@h NICK bobby", ":op!u@h MODE #chan +o-v bobby v",
            ":plain!u@h PART #chan :bye", ":op!u@h KICK #chan bobby :out", ":op!u@h TOPIC #chan :end",
        )
        // The TOPIC is the last line sent, so its arrival means every earlier line was handled.
        waitFor("the last line") { buffer("c2", "#chan")?.topic == "end" }
        val chan = buffer("c2", "#chan")!!
        // From names "me @op +v plain": op keeps o, v loses its voice in the MODE, bob (renamed
        // bobby) is kicked and plain parts, leaving me, op and v with a mode only on op.
        assertEquals(listOf("me" to "", "op" to "o", "v" to ""), chan.users.map { it.nick to it.modes })
        // bob joined #Chan yet lands in #chan. The names replies and the private message add no
        // rows here, but the NICK does.
        assertEquals(
            listOf(MessageKind.JOIN, MessageKind.JOIN, MessageKind.CHAT, MessageKind.ACTION,
                MessageKind.NICK, MessageKind.MODE, MessageKind.PART, MessageKind.KICK, MessageKind.TOPIC),
            chan.messages.map { it.kind },
        )
        assertEquals("waves", chan.messages[3].rawText)
        // A private message goes to a buffer named after its sender.
        assertEquals("bob" to "psst", buffer("c2", "bob")!!.messages.first().let { it.sender to it.rawText })
        waitFor("window requests") { opened.containsAll(listOf(BufferKey("c2", "#chan"), BufferKey("c2", "bob"))) }

        // WHOIS replies go to the window that asked, until the end of the list.
        ConnectionManager.whois("c2", "op", "#chan")
        // The WHOIS is sent bare; the channel only chooses where the replies land.
        assertEquals("WHOIS op", s.next())
        s.send(":srv 311 me op u h * :Op Real", ":srv 378 me op :is connecting from h", ":srv 401 me op :No such nick", ":srv 318 me op :End of WHOIS")
        // Each reply drops the leading own nick and joins the rest, trailing text included.
        waitFor("whois lines") {
            buffer("c2", "#chan")!!.messages.takeLast(4).map { it.rawText } ==
                listOf("op u h * Op Real", "op is connecting from h", "op No such nick", "op End of WHOIS")
        }
    }

    @Test
    fun longMessageBanListAndDisconnect() = registered("c3").use { s ->
        s.send(":me!u@h JOIN #c", ":srv 353 me = #c :me @op")
        waitFor("names") { buffer("c3", "#c")?.users?.size == 2 }

        // 150 words of six to eight bytes each, with ö taking two bytes in UTF-8, too long for one
        // line.
        val text = List(150) { "wörd$it" }.joinToString(" ")
        ConnectionManager.sendChannelMessage("c3", "#c", text)
        val lines = mutableListOf<String>()
        // Lines are read until their texts, joined with spaces, rebuild the message, which works
        // only if every split fell on a space.
        while (lines.joinToString(" ") { it.removePrefix("PRIVMSG #c :") } != text) lines += s.next()
        assertTrue(lines.size > 1)
        // Every line plus its CRLF fits within the 512-byte IRC line limit.
        lines.forEach { assertTrue(it.toByteArray().size + 2 <= 512, it) }
        // Each sent line is echoed into the buffer as its own CHAT row from me.
        waitFor("echoes") { buffer("c3", "#c")!!.messages.count { it.kind == MessageKind.CHAT && it.sender == "me" } == lines.size }

        ConnectionManager.requestChannelInfo("c3", "#c")
        // Requesting channel info sends a query for the modes and then one for the ban list.
        assertEquals(listOf("MODE #c", "MODE #c +b"), listOf(s.next(), s.next()))
        s.send(
            ":srv 324 me #c +ntk sesame", ":srv 367 me #c a!*@* op 1700000000", ":srv 367 me #c b!*@* op 1700000001",
            ":srv 367 me #c A!*@* op 1700000002", ":srv 368 me #c :End of ban list",
        )
        waitFor("ban list") { buffer("c3", "#c")!!.bansLoaded }
        val chan = buffer("c3", "#c")!!
        // The third mask differs from the first only in letter case and is not added.
        assertEquals(listOf("a!*@*", "b!*@*"), chan.bans.map { it.mask })
        // Of the modes in the 324 reply, only k carries a parameter.
        assertEquals(mapOf('n' to "", 't' to "", 'k' to "sesame"), chan.modes)

        // #closed is passed along and also gets the disconnect notice.
        ConnectionManager.disconnect("c3", listOf(BufferKey("c3", "#closed")))
        // The quit message sent is Leaving.
        assertEquals("QUIT :Leaving", s.next())
        waitFor("notices and emptied user lists") {
            listOf("#c", "#closed").all { buffer("c3", it)?.messages?.lastOrNull()?.rawText == "Disconnected from Lc3" } &&
                buffer("c3", "#c")!!.users.isEmpty()
        }
        assertFalse(ConnectionManager.isConnected("c3"))
    }
}
