/*
 * Opens a socket to the configured server, optionally wrapped in TLS, registers with NICK and
 * USER, and reads lines on its own daemon thread, answering PING itself and passing every other
 * parsed line to onLine. Status text goes to onStatus, and when the read loop ends without close,
 * ConnectionManager.connectionLost is told. send may be called from any thread and is serialized
 * on the instance; close marks the connection so its end stays silent.
 */
package irc

import data.ServerConfig
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread

/** One connection to one server. */
class IrcConnection(
    val config: ServerConfig,
    private val onLine: (ParsedLine) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    @Volatile private var socket: Socket? = null
    @Volatile private var writer: Writer? = null
    /** Set by [close], so the end of the reading thread is not reported as a lost connection. */
    @Volatile private var closed = false
    /** The nick registration asks for; grows by "_" while the server says it is in use. */
    private var nick = config.nick
    /**
     * Read and written only by the reading thread; once 001 arrives, 433 replies are no longer
     * answered here.
     */
    private var registered = false

    /** Connects, registers and reads lines on a thread of its own. */
    fun start() {
        thread(name = "irc-${config.id}", isDaemon = true) { run() }
    }

    private fun run() {
        var reason = "connection closed"
        try {
            onStatus("Connecting to ${config.host}:${config.port}...")
            val plain = Socket()
            // The plain socket connects first with a 15 second timeout; for TLS the secure socket
            // is layered on it and closes it when itself closed.
            plain.connect(InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MS)
            val s = if (!config.useTls) plain else {
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                (factory.createSocket(plain, config.host, config.port, true) as SSLSocket).apply {
                    // Checks that the certificate names the host, not only that it is trusted.
                    sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                    startHandshake()
                }
            }
            socket = s
            // When close ran during connecting, the socket is shut here, so the writes and reads
            // below fail and the thread ends without a status.
            if (closed) s.close()
            writer = s.getOutputStream().bufferedWriter(Charsets.UTF_8)
            onStatus("Connected")
            send("NICK $nick")
            // Registration sends the current nick but always the configured nick as user name and
            // real name.
            send("USER ${config.nick} 0 * :${config.nick}")
            val reader = s.getInputStream().bufferedReader(Charsets.UTF_8)
            while (true) {
                val line = ParsedLine.parse(reader.readLine() ?: break) ?: continue
                when (line.command) {
                    "PING" -> {
                        // PING is answered with its last parameter and not passed on to onLine.
                        send("PONG :${line.params.lastOrNull() ?: ""}")
                        continue
                    }
                    "001" -> registered = true
                    // Until registered, a nick in use is retried with "_" appended.
                    "433" -> if (!registered) {
                        // For example, with alex in use the next tries are alex_ and alex__.
                        nick += "_"
                        send("NICK $nick")
                    }
                }
                onLine(line)
            }
        } catch (e: Exception) {
            reason = e.message ?: e.javaClass.simpleName
        } finally {
            runCatching { socket?.close() }
        }
        if (!closed) {
            onStatus("Disconnected: $reason")
            ConnectionManager.connectionLost(this)
        }
    }

    /** Sends one line; dropped when the socket is not open (the reading thread reports that). */
    fun send(line: String) {
        // Locking on the instance keeps lines from several threads whole; before the writer exists
        // the line is dropped, and write errors are ignored.
        synchronized(this) {
            val w = writer ?: return
            try {
                w.write(line)
                w.write("\r\n")
                w.flush()
            } catch (_: Exception) {
            }
        }
    }

    fun kick(channel: String, nick: String, reason: String) = send("KICK $channel $nick :$reason")

    fun ban(channel: String, mask: String) = send("MODE $channel +b $mask")

    /** Says QUIT with [reason] and closes the socket; no status follows. */
    fun close(reason: String = "Leaving") {
        // Set before the socket closes so the reading thread, which then fails, does not report a
        // lost connection.
        closed = true
        send("QUIT :$reason")
        runCatching { socket?.close() }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000
    }
}
