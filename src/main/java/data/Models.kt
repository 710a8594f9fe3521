package data

import java.util.concurrent.atomic.AtomicLong

/**
 * copy() keeps the existing seq. Building a new instance without seq takes the next counter value.
 */
data class IrcMessage(
    val timestampMillis: Long,
    val kind: MessageKind,
    val sender: String?,
    val rawText: String,
    val target: String?,
    /** Process-wide, strictly increasing sequence number, unique to this message within a run. */
    val seq: Long = nextMessageSeq.incrementAndGet(),
)

/** Backs [IrcMessage.seq]: monotonic for the lifetime of the process. */
private val nextMessageSeq = AtomicLong(0)

/** Fixed identity for the always-present main buffer. */
val MAIN_BUFFER_KEY = BufferKey("wirc-main", "main")

/** IRC channel names start with '#', '&', '+' or '!'. */
fun isChannelName(name: String): Boolean =
    name.isNotEmpty() && name[0] in "#&+!"

/** Lowercased nicks of well-known IRC services. */
private val KNOWN_SERVICE_NICKS = setOf(
    "nickserv", "chanserv", "global", "alis", "q", "x",
)

/**
 * Matching ignores case, and any nick ending in "serv" counts, e.g. "MemoServ".
 */
fun isServiceNick(nick: String): Boolean =
    nick.lowercase() in KNOWN_SERVICE_NICKS || nick.lowercase().endsWith("serv")

/**
 * True when [prefix] is null, a server prefix (a bare `irc.example.net`, with no `!`),
 * or a `nick!user@host` prefix whose nick is a service according to [isServiceNick].
 */
fun isServiceOrServerPrefix(prefix: String?): Boolean {
    if (prefix == null || '!' !in prefix) return true
    return isServiceNick(prefix.substringBefore('!'))
}

/**
 * Formats [modes] (mode letter → parameter) for display: '+' followed by the sorted
 * mode letters, then the parameters that are present, space-separated in the same order.
 */
fun formatChannelModes(modes: Map<Char, String?>): String {
    // An empty map shows "(none)" rather than a bare "+".
    if (modes.isEmpty()) return "(none)"
    val letters = modes.keys.sorted()
    // Null parameters are skipped, e.g. {k→"pw", n→null, l→"5"} gives "+kln pw 5".
    val params = letters.mapNotNull { modes[it] }
    val prefix = "+" + letters.joinToString("")
    return if (params.isEmpty()) prefix else "$prefix ${params.joinToString(" ")}"
}
