/*
 * Turns one line of chat input into either IRC traffic or a local pane action. invoke first
 * decides whether the line needs a live connection. If it does and the server is down, it posts a
 * system message and stops. Slash lines are split into an upper-cased command and its argument,
 * then tried in order as RELOAD, then as an alias, then against the built-in commands. Other text
 * goes out as a channel message. All sending goes through ConnectionManager keyed by serverId, and
 * pane changes go back to the caller through onOpenBuffer, onCloseSelf and onDisconnectServer.
 */
package ui

import data.AliasRepository
import data.BufferKey
import data.isChannelName
import irc.ConnectionManager

/**
 * Single dispatcher for everything typed in a chat input: plain text is
 * sent to [channelName] as channel chatter, and any "/" line goes through
 * alias resolution and the built-in commands.
 *
 * Joined channels and opened queries are handed to [onOpenBuffer] as a
 * [BufferKey] on this server.
 */
class ChannelInputHandler(
    private val serverId: String,
    private val channelName: String,
    private val isChannel: Boolean,
    private val onCloseSelf: () -> Unit,
    private val onDisconnectServer: () -> Unit,
    private val onOpenBuffer: (BufferKey) -> Unit
) : (String) -> Unit {

    override fun invoke(text: String) {
        // Reject commands early if not connected, except for:
        // 1. RELOAD (local alias reload, no connection needed)
        // 2. PART/EXIT/CLOSE and aliases (handled locally first)
        val needsServer = if (text.startsWith("/")) {
            // The name is upper-cased, so "/reload" also passes, and aliases are looked up by
            // their upper-cased name.
            val cmdName = text.substring(1).substringBefore(' ').uppercase()
            val isLocalAlias = cmdName == "RELOAD" ||
                    cmdName in setOf("PART", "EXIT", "CLOSE") ||
                    AliasRepository.hasAlias(cmdName)
            // Any defined alias name skips the connection check, whatever the alias runs.
            !isLocalAlias
        } else {
            true  // All non-slash commands require connection
        }
        if (needsServer && !ConnectionManager.isConnected(serverId)) {
            ConnectionManager.addSystemMessage(
                serverId, channelName,
                "Not connected - use Connect in wIRC main to reconnect"
            )
            return
        }
        if (text.startsWith("/")) {
            val body = text.substring(1)
            // The line is split at the first space only, so "/msg bob hi there" gives cmd MSG and
            // arg "bob hi there". With no space, arg is empty.
            val sp = body.indexOf(' ')
            val cmd = (if (sp >= 0) body.substring(0, sp) else body).uppercase()
            val arg = if (sp >= 0) body.substring(sp + 1) else ""
            // Aliases receive the untrimmed arg, while every built-in below uses this trimmed
            // copy.
            val trimmed = arg.trim()

            if (cmd == "RELOAD") {
                val count = AliasRepository.reload()
                ConnectionManager.addSystemMessage(
                    serverId, channelName, "Aliases reloaded ($count aliases loaded)"
                )
            } else
            if (!AliasRepository.tryRunAlias(cmd, arg)) {
                // chan is null in a query pane, which turns the channel-op commands below into
                // no-ops there.
                val chan = if (isChannel) channelName else null
                when (cmd) {
                    "ME" -> if (trimmed.isNotEmpty())
                        ConnectionManager.sendChannelAction(serverId, channelName, trimmed)
                    "QUERY" -> {
                        // "/query bob hello" sends hello to bob, and "/query bob" opens a buffer
                        // for bob. An empty argument or a channel name alone does nothing.
                        val q = trimmed.indexOf(' ')
                        if (q >= 0) ConnectionManager.sendChannelMessage(
                            serverId, trimmed.substring(0, q), trimmed.substring(q + 1)
                        ) else if (trimmed.isNotEmpty() && !isChannelName(trimmed))
                            onOpenBuffer(BufferKey(serverId, trimmed))
                    }
                    "MSG" -> {
                        val m = trimmed.indexOf(' ')
                        if (m >= 0) ConnectionManager.sendChannelMessage(
                            serverId, trimmed.substring(0, m), trimmed.substring(m + 1)
                        )
                    }
                    "NOTICE" -> {
                        // With no space, substringAfter returns its "" default, so a notice
                        // without text is never sent. "/notice bob hi" sends "NOTICE bob :hi".
                        val who = trimmed.substringBefore(' ')
                        val body = trimmed.substringAfter(' ', "")
                        if (body.isNotEmpty())
                            ConnectionManager.sendRaw(serverId, "NOTICE $who :$body")
                    }
                    // ---- channel + user commands ----
                    "JOIN" -> ConnectionManager.joinChannels(serverId, trimmed).forEach {
                        // Each name that joinChannels returns is opened as a buffer on this
                        // server.
                        onOpenBuffer(BufferKey(serverId, it))
                    }
                    "PART", "EXIT", "CLOSE" -> {
                        // /PART (/EXIT, /CLOSE) [reason] or /PART #channel [reason].
                        // Without a channel argument in a query pane this just
                        // closes the pane. A blank reason falls back to "leaving".
                        val first = trimmed.substringBefore(' ')
                        if (!isChannel && (trimmed.isBlank() || !isChannelName(first))) {
                            onCloseSelf()
                            return
                        }
                        // "/part #b bye" parts #b with reason bye, while "/part bye" typed in #a
                        // parts #a with reason bye.
                        val ch = if (isChannelName(first)) first else channelName
                        val reason = if (isChannelName(first)) trimmed.substringAfter(' ', "")
                                     else trimmed
                        val effectiveReason = reason.ifBlank { "leaving" }
                        ConnectionManager.partChannel(serverId, ch, effectiveReason)
                        // Only parting this pane's own channel closes the pane, and the names are
                        // compared ignoring case.
                        if (ch.equals(channelName, true)) onCloseSelf()
                    }
                    "TOPIC" -> {
                        // In a query pane TOPIC is sent only when the argument starts with a
                        // channel name, but the line is still built from channelName.
                        if (isChannel || isChannelName(trimmed.substringBefore(' ')))
                            ConnectionManager.sendRaw(serverId, topicCommand(channelName, trimmed))
                    }
                    "NICK" -> if (trimmed.isNotEmpty())
                        // Only the first word becomes the new nick.
                        ConnectionManager.sendRaw(serverId, "NICK ${trimmed.substringBefore(' ')}")
                    "WHOIS" -> ConnectionManager.whois(serverId, trimmed, channelName)
                    // Channel-op shortcuts act on the current channel and
                    // do nothing in a query pane.
                    "KICK" -> if (chan != null && trimmed.isNotEmpty()) {
                        // The nick is the first word, and KickAction also receives the whole
                        // trimmed argument.
                        val nick = trimmed.substringBefore(' ')
                        withConnection(serverId, channelName, KickAction(chan, nick, trimmed))
                    }
                    "OP", "HOP", "DEOP", "DEHOP", "VOICE", "DEVOICE" ->
                        if (chan != null && trimmed.isNotEmpty()) {
                            // DEHOP is the only command that reaches the else branch.
                            val (sign, mode) = when (cmd) {
                                "OP" -> "+" to 'o'
                                "HOP" -> "+" to 'h'
                                "VOICE" -> "+" to 'v'
                                "DEOP" -> "-" to 'o'
                                "DEVOICE" -> "-" to 'v'
                                else -> "-" to 'h' // DEHOP
                            }
                            // Chunk by the server's advertised MODE limit —
                            // one mode letter per nick, so "+vvvv nick..." for 4.
                            val nicks = trimmed.split(Regex("\\s+")).filter { it.isNotEmpty() }
                            // The limit is clamped to 1..12, so a zero limit still sends one nick
                            // per line. For example, a limit of 3 with nicks a b c d e under /OP
                            // gives "+ooo a b c" then "+oo d e".
                            val per = ConnectionManager.supportFor(serverId).modesPerLine
                                .coerceIn(1, 12)
                            nicks.chunked(per).forEach { group ->
                                ConnectionManager.setChannelModes(
                                    serverId, chan,
                                    "$sign${mode.toString().repeat(group.size)} " +
                                        group.joinToString(" ")
                                )
                            }
                        }
                    "BAN" -> if (chan != null && trimmed.isNotEmpty()) {
                        val first = trimmed.substringBefore(' ')
                        // A bare nick becomes nick!*@*, and anything containing ! or @ is used
                        // unchanged as the mask.
                        val mask = if ("!" in first || "@" in first) first else "$first!*@*"
                        ConnectionManager.setChannelModes(serverId, chan, "+b $mask")
                    }
                    "UNBAN" -> if (chan != null && trimmed.isNotEmpty()) {
                        val first = trimmed.substringBefore(' ')
                        // UNBAN uses the same mask rule as BAN, but clears the mask through
                        // removeBans.
                        val mask = if ("!" in first || "@" in first) first else "$first!*@*"
                        ConnectionManager.removeBans(serverId, chan, listOf(mask))
                    }
                    "MODE" -> if (chan != null && trimmed.isEmpty()) {
                        // Bare /MODE in a channel → query that channel's modes.
                        ConnectionManager.sendRaw(serverId, "MODE $chan")
                    } else if (chan != null && (trimmed.startsWith("+") || trimmed.startsWith("-"))) {
                        // An argument starting with + or - changes this pane's channel. Anything
                        // else is sent raw, with trim removing the trailing space of a bare /MODE
                        // in a query pane.
                        ConnectionManager.setChannelModes(serverId, chan, trimmed)

                    } else ConnectionManager.sendRaw(serverId, "MODE $trimmed".trim())
                    "QUIT" -> onDisconnectServer()
                    else -> ConnectionManager.sendRaw(
                        serverId,
                        "$cmd $trimmed".trim()
                    )
                }
            }
        } else {
            // Text without a leading slash is sent unchanged to channelName.
            ConnectionManager.sendChannelMessage(serverId, channelName, text)
        }
    }
}
