/*
 * Holds every server connection and every buffer as state flows for the UI. handleLine turns one
 * parsed server line into buffer messages, user lists, topics, modes, ban lists and per-server
 * state, all through updateBuffer and addMessage on the single line thread. A buffer's saved
 * history is read the first time its key is touched, and changed buffers are written by a save
 * scheduled two seconds after the first unsaved message. Outgoing commands go straight to a
 * connection, while their echo lines are queued behind incoming lines.
 */
package irc

import data.BanEntry
import data.BufferKey
import data.ChannelBuffer
import data.ChannelUser
import data.IrcMessage
import data.MAIN_BUFFER_KEY
import data.MessageHistoryRepository
import data.MessageKind
import data.ServerConfig
import data.ServerSupport
import data.isChannelName
import data.isServiceOrServerPrefix
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * All connections and all buffers. Server lines are handled one at a time on the [enqueue]
 * thread; buffers change only through `_buffers.update`, so other threads may add lines too.
 */
object ConnectionManager {
    /**
     * Keyed by server id; connect replaces an entry and closes the old one, and disconnect and
     * connectionLost remove one only if it is still the same object.
     */
    val connections = ConcurrentHashMap<String, IrcConnection>()
    val _statuses = MutableStateFlow<Map<String, String>>(emptyMap())
    val statuses: StateFlow<Map<String, String>> get() = _statuses
    /**
     * Every buffer by key; changed only through updateBuffer, which replaces the whole map so
     * observers see a new snapshot.
     */
    val _buffers = MutableStateFlow<Map<BufferKey, ChannelBuffer>>(emptyMap())
    val buffers: StateFlow<Map<BufferKey, ChannelBuffer>> get() = _buffers
    private val _connectedIds = MutableStateFlow<Set<String>>(emptySet())
    /** Servers that have answered registration (001) and are not disconnected since. */
    val connectedIds: StateFlow<Set<String>> get() = _connectedIds
    private val _ownNicks = MutableStateFlow<Map<String, String>>(emptyMap())
    val ownNicksFlow: StateFlow<Map<String, String>> get() = _ownNicks
    private val _serverSupport = MutableStateFlow<Map<String, ServerSupport>>(emptyMap())
    val serverSupport: StateFlow<Map<String, ServerSupport>> get() = _serverSupport
    /** serverId -> the buffer whose /whois is waiting for its replies. */
    val pendingWhois = ConcurrentHashMap<String, BufferKey>()
    val pendingBanLists = ConcurrentHashMap<BufferKey, MutableList<BanEntry>>()
    /** Buffers a window should be shown for: joined channels, incoming private messages. */
    val openRequests = MutableSharedFlow<BufferKey>(extraBufferCapacity = 64)

    /**
     * One thread keeps handleLine and queued echo tasks in a single order.
     */
    private val queue = Executors.newSingleThreadExecutor { r -> Thread(r, "irc-lines").apply { isDaemon = true } }
    private val saver = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "irc-saves").apply { isDaemon = true } }
    /**
     * True while a flush is scheduled, so a burst of messages schedules only one save.
     */
    private val saveScheduled = AtomicBoolean(false)
    @Volatile private var history: MessageHistoryRepository? = null
    /** Keys whose saved history has been read into their buffer. */
    private val loadedKeys = ConcurrentHashMap.newKeySet<BufferKey>()
    /** Keys with messages not yet written. */
    private val unsavedKeys = ConcurrentHashMap.newKeySet<BufferKey>()
    /** Servers whose connect commands and auto-join have gone out on this connection. */
    private val motdDone = ConcurrentHashMap.newKeySet<String>()

    /** WHOIS replies that go to the asking buffer while a WHOIS is pending; 318 ends it. */
    private val WHOIS_REPLIES = setOf("311", "312", "313", "317", "319", "330", "671", "301", "276", "307", "320", "338", "378", "379", "401")
    /** Numerics folded into buffers or ServerSupport, not shown as lines. */
    private val QUIET_NUMERICS = setOf("005", "324", "329", "332", "333", "353", "366", "367", "368")
    /** Room left in each PRIVMSG line for the `:nick!user@host ` prefix the server adds. */
    private const val PREFIX_ALLOWANCE = 100

    /**
     * Should run before any buffer is touched: updateBuffer marks a key loaded even while history
     * is null, so its saved lines would not be read later.
     */
    fun init(history: MessageHistoryRepository) {
        this.history = history
    }

    /** Runs [task] on the single line-handling thread, after everything queued before it. */
    fun enqueue(task: () -> Unit) {
        queue.execute(task)
    }

    fun handleLine(serverId: String, line: ParsedLine) {
        val p = line.params
        val nick = line.nick ?: ""
        // Main-buffer lines are tagged with the connection's label, falling back to the server id.
        val label = connections[serverId]?.config?.label ?: serverId
        val now = System.currentTimeMillis()
        fun param(i: Int) = p.getOrElse(i) { "" }
        fun isMe(n: String) = sameNick(n, _ownNicks.value[serverId] ?: "")
        fun channelKey(name: String) = keyFor(serverId, name)

        // While a WHOIS is pending, its replies and the closing 318 go to the asking buffer
        // without the own-nick parameter and are not repeated in the main buffer; with none
        // pending they fall through to the numeric handling at the end.
        if (line.command in WHOIS_REPLIES || line.command == "318") {
            val whoisKey = pendingWhois[serverId]
            if (whoisKey != null) {
                addSystemMessage(serverId, whoisKey.name, p.drop(1).joinToString(" "))
                if (line.command == "318") pendingWhois.remove(serverId)
                return
            }
        }
        when (line.command) {
            "001" -> {
                // The first parameter of 001 is the nick the server gave us, which may differ from
                // the one asked for.
                _ownNicks.update { it + (serverId to param(0)) }
                _connectedIds.update { it + serverId }
            }
            "005" -> _serverSupport.update { it + (serverId to readSupport(it[serverId] ?: ServerSupport(), p.drop(1).dropLast(1))) }
            "376", "422" -> if (motdDone.add(serverId)) connections[serverId]?.config?.let { config ->
                config.connectCommands.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach {
                    // After the end (376) or absence (422) of the MOTD, each non-empty connect
                    // command line is sent raw with a leading slash removed, so /JOIN #x goes out
                    // as JOIN #x; motdDone, cleared by connect, keeps a second 376 from repeating
                    // them.
                    sendRaw(serverId, it.removePrefix("/"))
                }
                joinChannels(serverId, config.autoJoin)
            }
            "PRIVMSG", "NOTICE" -> {
                var text = param(1)
                var kind = if (line.command == "NOTICE") MessageKind.NOTICE else MessageKind.CHAT
                if (text.startsWith('\u0001')) {
                    // Only CTCP ACTION is shown; other CTCP requests and replies are ignored.
                    if (!text.startsWith("\u0001ACTION ")) return
                    text = text.removePrefix("\u0001ACTION ").removeSuffix("\u0001")
                    kind = MessageKind.ACTION
                }
                val target = param(0)
                if (isChannelName(target)) {
                    addMessage(channelKey(target), IrcMessage(now, kind, nick, text, target))
                } else if (kind == MessageKind.NOTICE && isServiceOrServerPrefix(line.prefix)) {
                    // Notices to us from a server or service prefix go to the main buffer, tagged
                    // with the label, instead of opening a private buffer.
                    addMainLine(MessageKind.NOTICE, line.nick, "[$label] $text")
                } else {
                    // Other private messages and notices go to a buffer named after the sender,
                    // and a window is requested for it.
                    val key = channelKey(nick)
                    addMessage(key, IrcMessage(now, kind, nick, text, key.name))
                    openRequests.tryEmit(key)
                }
            }
            "JOIN" -> {
                val key = channelKey(param(0))
                // On our own join the old user list is emptied first, so names from an earlier
                // stay are replaced by the 353 replies that follow.
                if (isMe(nick)) updateBuffer(key) { it.copy(users = ClearUsersOnJoinTransform(it.users)) }
                addMessage(key, IrcMessage(now, MessageKind.JOIN, nick, "$nick joined ${key.name}", key.name))
                updateBuffer(key) { it.copy(users = AddUserTransform(nick)(it.users)) }
                if (isMe(nick)) openRequests.tryEmit(key)
            }
            "PART" -> {
                val key = channelKey(param(0))
                val reason = if (p.size > 1) " (${param(1)})" else ""
                addMessage(key, IrcMessage(now, MessageKind.PART, nick, "$nick left ${key.name}$reason", key.name))
                if (isMe(nick)) updateBuffer(key, ClearUsersAndBansTransform)
                else updateBuffer(key) { it.copy(users = RemoveNickTransform(nick)(it.users)) }
            }
            "KICK" -> {
                val key = channelKey(param(0))
                val kicked = param(1)
                addMessage(key, IrcMessage(now, MessageKind.KICK, nick, "$kicked was kicked by $nick (${param(2)})", key.name))
                // KICK parameters are channel, kicked nick and reason; when we are the kicked one
                // the buffer is treated like our own PART.
                if (isMe(kicked)) updateBuffer(key, ClearUsersAndBansTransform)
                else updateBuffer(key) { it.copy(users = RemoveKickedTransform(kicked)(it.users)) }
            }
            "QUIT" -> for (key in buffersWith(serverId, nick)) {
                // QUIT names no channel, so the line goes to every buffer of this server where the
                // nick is listed, and to a private buffer with that nick.
                addMessage(key, IrcMessage(now, MessageKind.QUIT, nick, "$nick quit (${param(0)})", key.name))
                updateBuffer(key) {
                    it.copy(users = if (isMe(nick)) ClearUsersOnQuitTransform(it.users) else RemoveNickTransform(nick)(it.users))
                }
            }
            "NICK" -> {
                val newNick = param(0)
                // Buffers are found by the old nick before any entry is renamed; each user entry
                // keeps its modes and only changes nick.
                for (key in buffersWith(serverId, nick)) {
                    addMessage(key, IrcMessage(now, MessageKind.NICK, nick, "$nick is now known as $newNick", key.name))
                    updateBuffer(key) { buf ->
                        buf.copy(users = buf.users.map { if (sameNick(it.nick, nick)) it.copy(nick = newNick) else it })
                    }
                }
                // Own nick is updated last so isMe in the loop above still matched the old nick.
                if (isMe(nick)) _ownNicks.update { it + (serverId to newNick) }
            }
            "TOPIC", "332" -> {
                // TOPIC has channel then topic; 332 has own nick, channel, topic. Only TOPIC names
                // who changed it.
                val chan = if (line.command == "TOPIC") param(0) else param(1)
                val topic = if (line.command == "TOPIC") param(1) else param(2)
                val key = channelKey(chan)
                val text = if (line.command == "TOPIC") "$nick changed the topic to: $topic" else "Topic: $topic"
                addMessage(key, IrcMessage(now, MessageKind.TOPIC, line.nick, text, key.name))
                updateBuffer(key) { it.copy(topic = topic) }
            }
            "MODE", "324" -> {
                val chan = if (line.command == "MODE") param(0) else param(1)
                // MODE has target, mode string and arguments; 324 has own nick first, then the
                // same.
                val args = if (line.command == "MODE") p.drop(1) else p.drop(2)
                if (!isChannelName(chan)) {
                    // A mode on a non-channel target, such as a user mode on us, is shown in the
                    // main buffer only.
                    addMainLine(MessageKind.SYSTEM, null, "[$label] $nick sets mode ${args.joinToString(" ")}")
                    return
                }
                val key = channelKey(chan)
                if (line.command == "MODE")
                    addMessage(key, IrcMessage(now, MessageKind.MODE, nick, "$nick sets mode ${args.joinToString(" ")}", key.name))
                val support = supportFor(serverId)
                val changes = parseModes(support, args.firstOrNull() ?: "", args.drop(1))
                // 324 lists every mode the channel has; MODE changes the ones already known.
                var modes = if (line.command == "MODE") _buffers.value[key]?.modes ?: emptyMap() else emptyMap()
                for ((adding, mode, arg) in changes) {
                    // Prefix modes change users and list modes change bans, so neither goes into
                    // the mode map; for example +k pw stores k to pw, -k removes k, +n stores n
                    // with an empty value.
                    if (mode in support.prefixModes || mode in support.listModes) continue
                    modes = if (adding) modes + (mode to (arg ?: "")) else modes - mode
                }
                // Example: +o-b bob *!*@x gives userChanges [(bob, o, true)] and bansRemoved
                // [*!*@x]; prefix changes without an argument are dropped.
                updateBuffer(key, ApplyChannelModesTransform(
                    userChanges = changes.filter { it.mode in support.prefixModes && it.arg != null }
                        .map { Triple(it.arg!!, it.mode, it.adding) },
                    bansRemoved = changes.filter { it.mode == 'b' && !it.adding }.mapNotNull { it.arg },
                    bansAdded = changes.filter { it.mode == 'b' && it.adding }.mapNotNull { it.arg },
                    modes = modes,
                    setBy = nick,
                    now = now,
                ))
            }
            "353" -> {
                val support = supportFor(serverId)
                // 353 parameters are own nick, channel symbol, channel and names; leading symbols
                // map to modes by position, so with PREFIX=(ov)@+ the word @+bob!u@h gives user
                // bob with modes ov.
                val users = param(3).split(' ').filter { it.isNotEmpty() }.map { word ->
                    val symbols = word.takeWhile { it in support.prefixSymbols }
                    ChannelUser(
                        word.drop(symbols.length).substringBefore('!'),
                        symbols.map { support.prefixModes[support.prefixSymbols.indexOf(it)] }.joinToString(""),
                    )
                }
                updateBuffer(channelKey(param(2))) { it.copy(users = MergeUsersTransform(users)(it.users)) }
            }
            "367" -> {
                // 367 parameters are own nick, channel, mask, setter and set time in seconds, kept
                // here in milliseconds; setter and time may be absent.
                val entry = BanEntry(param(2), p.getOrNull(3), p.getOrNull(4)?.toLongOrNull()?.times(1000))
                // pendingBanKey matches an existing list case-insensitively, so replies spelling
                // the channel differently add to the same list.
                pendingBanLists.getOrPut(pendingBanKey(serverId, param(1))) { mutableListOf() }.add(entry)
            }
            "368" -> {
                // A 368 with no 367 before it gives the buffer an empty list.
                val list = pendingBanLists.remove(pendingBanKey(serverId, param(1))) ?: mutableListOf()
                updateBuffer(channelKey(param(1)), DedupeBansTransform(list))
            }
            "ERROR" -> addMainLine(MessageKind.SYSTEM, null, "[$label] ERROR: ${param(0)}")
        }
        // Every other numeric, including ones handled above such as 001, is shown in the main
        // buffer without its first (own nick) parameter.
        if (line.command.all { it.isDigit() } && line.command !in QUIET_NUMERICS)
            addMainLine(MessageKind.SYSTEM, null, "[$label] ${p.drop(1).joinToString(" ")}")
    }

    /** IRC nick comparison: case-insensitive, with `{}|^` the lower case of `[]\~`. */
    fun sameNick(a: String, b: String): Boolean =
        a.length == b.length && a.indices.all { ircLower(a[it]) == ircLower(b[it]) }

    /**
     * For example Foo[ and foo{ compare as the same nick.
     */
    private fun ircLower(c: Char): Char = when (c) {
        '[' -> '{'
        ']' -> '}'
        '\\' -> '|'
        '~' -> '^'
        else -> c.lowercaseChar()
    }

    fun supportFor(serverId: String): ServerSupport = _serverSupport.value[serverId] ?: ServerSupport()

    /** Appends [msg] to the buffer of [key], reading the buffer's saved history first. */
    fun addMessage(key: BufferKey, msg: IrcMessage) {
        // The key is matched to an existing buffer of any case, so #Chan and #chan share one
        // buffer.
        val k = keyFor(key.serverId, key.name)
        updateBuffer(k) { buf ->
            // History read just now took seqs after msg's; a new instance keeps seqs in log order.
            val last = buf.messages.lastOrNull()?.seq ?: 0
            val inOrder = if (msg.seq > last) msg
                else IrcMessage(msg.timestampMillis, msg.kind, msg.sender, msg.rawText, msg.target)
            buf.copy(messages = buf.messages + inOrder)
        }
        unsavedKeys.add(k)
        // Only the first message after a flush schedules one; the flag is cleared before flushing,
        // so messages added during the write schedule the next save.
        if (saveScheduled.compareAndSet(false, true)) saver.schedule({
            saveScheduled.set(false)
            flushAllSaves()
        }, SAVE_DELAY_SECONDS, TimeUnit.SECONDS)
    }

    /** Makes sure the buffer of [key] exists, with its saved history; returns the key it is kept under. */
    fun openBuffer(key: BufferKey): BufferKey =
        keyFor(key.serverId, key.name).also { updateBuffer(it) { buf -> buf } }

    fun addMainLine(kind: MessageKind, sender: String?, text: String) =
        addMessage(MAIN_BUFFER_KEY, IrcMessage(System.currentTimeMillis(), kind, sender, text, null))

    fun addSystemMessage(serverId: String, target: String, text: String) =
        addMessage(BufferKey(serverId, target), IrcMessage(System.currentTimeMillis(), MessageKind.SYSTEM, null, text, target))

    /**
     * Shows a line the client sent: [msg] in the target's buffer when there is one or the target
     * is a channel, otherwise [echo] in the main buffer.
     */
    fun addOutgoing(serverId: String, target: String, msg: IrcMessage, echo: String) {
        val key = keyFor(serverId, target)
        // A private target without a buffer gets its echo in the main buffer instead of a new
        // buffer.
        if (key in _buffers.value || isChannelName(target)) addMessage(key, msg)
        else addMainLine(MessageKind.SYSTEM, null, echo)
    }

    /** Writes every buffer with unsaved messages. */
    @Synchronized
    fun flushAllSaves() {
        val repo = history ?: return
        for (key in unsavedKeys.toList()) {
            // The key is removed before writing, so a message added during the write marks it
            // again for the next flush; @Synchronized keeps a scheduled and an explicit flush from
            // running together.
            unsavedKeys.remove(key)
            _buffers.value[key]?.let { repo.saveMessages(key, it.messages) }
        }
    }

    fun isConnected(serverId: String): Boolean = serverId in _connectedIds.value

    fun connectionFor(serverId: String): IrcConnection? = connections[serverId]

    fun sendRaw(serverId: String, line: String) {
        connections[serverId]?.send(line)
    }

    /** Sends [text] in as many PRIVMSG lines as it needs, echoing each piece. */
    fun sendChannelMessage(serverId: String, target: String, text: String) {
        // 512 is the IRC line limit with 2 bytes for CRLF; for #chan the command part PRIVMSG
        // #chan : is 15 bytes, leaving 512 - 2 - 15 - 100 = 395 bytes per piece.
        val budget = 512 - 2 - "PRIVMSG $target :".toByteArray().size - PREFIX_ALLOWANCE
        for (piece in splitUtf8(text, budget)) {
            sendRaw(serverId, "PRIVMSG $target :$piece")
            val msg = IrcMessage(System.currentTimeMillis(), MessageKind.CHAT, ownNick(serverId), piece, target)
            // The line is sent on the calling thread while its echo is queued behind server lines
            // already waiting.
            enqueue(SendChannelPieceAction(serverId, target, msg, piece))
        }
    }

    fun sendChannelAction(serverId: String, target: String, text: String) {
        sendRaw(serverId, "PRIVMSG $target :\u0001ACTION $text\u0001")
        val msg = IrcMessage(System.currentTimeMillis(), MessageKind.ACTION, ownNick(serverId), text, target)
        enqueue(SendChannelPieceAction(serverId, target, msg, text))
    }

    /**
     * Joins the channels of "#a,#b key1,key2" or "#a #b" and returns their names: the first word
     * names channels, later words are channels when they look like one and keys otherwise.
     */
    fun joinChannels(serverId: String, arg: String): List<String> {
        val words = arg.split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        // For #a,#b key1,key2 the later words are keys, sending JOIN #a,#b key1,key2; for #a #b,
        // #b is a channel and the line is JOIN #a,#b once the empty key part is trimmed.
        val later = words.drop(1).flatMap { it.split(',') }.filter { it.isNotEmpty() }
        val channels = words[0].split(',').filter { it.isNotEmpty() } + later.filter { isChannelName(it) }
        val keys = later.filterNot { isChannelName(it) }
        sendRaw(serverId, ("JOIN ${channels.joinToString(",")} " + keys.joinToString(",")).trim())
        return channels
    }

    fun partChannel(serverId: String, channel: String, reason: String) = sendRaw(serverId, "PART $channel :$reason")

    /** Asks WHOIS for [nick]; the replies go to the buffer [replyTo] until the end of the list. */
    fun whois(serverId: String, nick: String, replyTo: String) {
        // Only one WHOIS per server is tracked; a newer one takes over the replies of any still
        // pending.
        pendingWhois[serverId] = BufferKey(serverId, replyTo)
        sendRaw(serverId, "WHOIS $nick")
    }

    fun setChannelModes(serverId: String, channel: String, modes: String) = sendRaw(serverId, "MODE $channel $modes")

    /** Sends "-b" for each mask, as many in one MODE line as the server allows. */
    fun removeBans(serverId: String, channel: String, masks: List<String>) {
        // With MODES=3 and five masks this sends -bbb m1 m2 m3 then -bb m4 m5; coerceAtLeast keeps
        // a MODES of 0 from making chunked throw.
        masks.chunked(supportFor(serverId).modesPerLine.coerceAtLeast(1)).forEach {
            setChannelModes(serverId, channel, "-${"b".repeat(it.size)} ${it.joinToString(" ")}")
        }
    }

    /** Asks for the channel's modes and its ban list, which is gathered afresh. */
    fun requestChannelInfo(serverId: String, channel: String) {
        InitBanListAction(serverId, channel)()
        sendRaw(serverId, "MODE $channel")
        // MODE #chan +b asks for the ban list, answered by 367 lines and a closing 368.
        sendRaw(serverId, "MODE $channel +b")
    }

    /** Opens a connection for [config], replacing any connection of that server. */
    fun connect(config: ServerConfig) {
        // The handlers get a reference filled in after construction, since they need the
        // connection that is created with them.
        val ref = Ref.ObjectRef<IrcConnection>()
        val conn = IrcConnection(config, ConnectLineHandler(config, ref), ConnectMessageHandler(config, ref))
        ref.element = conn
        // The new connection is registered before the old is closed; close marks the old one, so
        // its ending thread does not report it lost.
        val old = connections.put(config.id, conn)
        old?.close()
        // Registration state, 005 support, MOTD handling and any pending WHOIS start over for the
        // new session.
        _connectedIds.update { it - config.id }
        _serverSupport.update { it - config.id }
        motdDone.remove(config.id)
        pendingWhois.remove(config.id)
        conn.start()
    }

    /** Quits the server; every buffer of it and every key in [openKeys] gets a notice. */
    fun disconnect(serverId: String, openKeys: Collection<BufferKey>) {
        val conn = connections[serverId] ?: return
        conn.close()
        connections.remove(serverId, conn)
        _connectedIds.update { it - serverId }
        _statuses.update { it + (serverId to "Disconnected") }
        // The notices are queued so they come after server lines already waiting.
        enqueue(DisconnectAction(serverId, openKeys, conn.config.label))
    }

    /** Called by a connection whose socket ended without [disconnect]. */
    internal fun connectionLost(conn: IrcConnection) {
        val id = conn.config.id
        if (!connections.remove(id, conn)) return
        _connectedIds.update { it - id }
        enqueue(DisconnectAction(id, emptyList(), conn.config.label))
    }

    private fun ownNick(serverId: String) = _ownNicks.value[serverId] ?: connections[serverId]?.config?.nick

    /** The key of an existing buffer of this server named like [name] in any case, or a new key. */
    private fun keyFor(serverId: String, name: String): BufferKey =
        _buffers.value.keys.firstOrNull { it.serverId == serverId && it.name.equals(name, ignoreCase = true) }
            ?: BufferKey(serverId, name)

    private fun pendingBanKey(serverId: String, channel: String): BufferKey =
        pendingBanLists.keys.firstOrNull { it.serverId == serverId && it.name.equals(channel, ignoreCase = true) }
            ?: BufferKey(serverId, channel)

    /** Buffers of [serverId] where [nick] is listed, plus a private buffer with that nick. */
    private fun buffersWith(serverId: String, nick: String): List<BufferKey> =
        _buffers.value.values.filter { buf ->
            buf.key.serverId == serverId &&
                (sameNick(buf.key.name, nick) || buf.users.any { sameNick(it.nick, nick) })
        }.map { it.key }

    /** Applies [transform] to the buffer of [key], creating it with its saved history when new. */
    private fun updateBuffer(key: BufferKey, transform: (ChannelBuffer) -> ChannelBuffer) {
        // History is read once per key and outside update, because MutableStateFlow.update may run
        // its lambda more than once; saved lines go before anything already in the buffer.
        val saved = if (loadedKeys.add(key)) history?.loadMessages(key).orEmpty() else emptyList()
        _buffers.update { map ->
            val buf = map[key] ?: ChannelBuffer(key)
            map + (key to transform(if (saved.isEmpty()) buf else buf.copy(messages = saved + buf.messages)))
        }
    }

    private data class ModeChange(val adding: Boolean, val mode: Char, val arg: String?)

    /**
     * Splits "+o-v+k bob al pw" into single changes. Prefix modes and list modes (A) and B take
     * an argument both ways, C only when set, the rest none.
     */
    private fun parseModes(support: ServerSupport, modeString: String, args: List<String>): List<ModeChange> {
        val changes = mutableListOf<ModeChange>()
        var adding = true
        var next = 0
        for (c in modeString) {
            when (c) {
                '+' -> adding = true
                '-' -> adding = false
                else -> {
                    // With default support, +o-v+k bob al pw gives +o bob, -v al, +k pw; +l 10
                    // takes 10 but -l takes none, and a missing argument becomes null.
                    val takesArg = c in support.prefixModes || c in support.listModes || c in support.paramModes ||
                        (adding && c in support.setParamModes)
                    changes += ModeChange(adding, c, if (takesArg) args.getOrNull(next++) else null)
                }
            }
        }
        return changes
    }

    /** Reads CHANMODES, MODES and PREFIX from 005 tokens into [old]. */
    private fun readSupport(old: ServerSupport, tokens: List<String>): ServerSupport {
        // 005 arrives as own nick, tokens and trailing text, hence the drop(1) and dropLast(1) in
        // handleLine; several 005 lines fold into one value because each starts from the previous
        // one.
        var support = old
        for (token in tokens) {
            // A token without = gives an empty value, so MODES alone leaves modesPerLine unchanged
            // and PREFIX alone empties both prefix fields.
            val value = token.substringAfter('=', "")
            // PREFIX=(qaohv)~&@%+ gives prefix modes qaohv and symbols ~&@%+, matched by position;
            // CHANMODES=b,k,l,imnpst fills the four groups in order, missing groups becoming
            // empty.
            when (token.substringBefore('=')) {
                "CHANMODES" -> value.split(',').let {
                    support = support.copy(
                        listModes = it.getOrElse(0) { "" }, paramModes = it.getOrElse(1) { "" },
                        setParamModes = it.getOrElse(2) { "" }, flagModes = it.getOrElse(3) { "" },
                    )
                }
                "MODES" -> value.toIntOrNull()?.let { support = support.copy(modesPerLine = it) }
                "PREFIX" -> support = support.copy(
                    prefixModes = value.substringAfter('(', "").substringBefore(')'),
                    prefixSymbols = value.substringAfter(')', ""),
                )
            }
        }
        return support
    }

    /** Splits [text] into pieces of at most [maxBytes] UTF-8 bytes, at a space where one is near. */
    private fun splitUtf8(text: String, maxBytes: Int): List<String> {
        val pieces = mutableListOf<String>()
        var rest = text
        while (rest.toByteArray().size > maxBytes) {
            var end = 0
            var bytes = 0
            while (end < rest.length) {
                // Whole code points are counted, so a surrogate pair is never split and a 4-byte
                // emoji counts 4.
                val cp = rest.codePointAt(end)
                val n = String(Character.toChars(cp)).toByteArray().size
                if (bytes + n > maxBytes) break
                bytes += n
                end += Character.charCount(cp)
            }
            // With maxBytes 10, hello big world fits up to end 10; the last space at or before it
            // is at 9, so hello big is cut off, the space dropped, and world remains.
            val space = rest.lastIndexOf(' ', end)
            // A space at index 0 would give an empty piece, so then the cut is made at end,
            // mid-word.
            val cut = if (space > 0) space else end
            pieces += rest.substring(0, cut)
            rest = rest.substring(if (space > 0) cut + 1 else cut)
        }
        pieces += rest
        return pieces
    }

    private const val SAVE_DELAY_SECONDS = 2L
}
