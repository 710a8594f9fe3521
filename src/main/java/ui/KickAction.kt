package ui

import irc.IrcConnection

// Kicks the nick with an empty reason.
internal fun KickAction(onKick: (String, String) -> Unit, nick: String): () -> Unit = { onKick(nick, "") }

/**
 * Kicks [nick] from [channel], using the text after the first space
 * of [args] as the reason.
 */
internal class KickAction(
    private val channel: String,
    private val nick: String,
    private val args: String
) : (IrcConnection) -> Unit {
    override fun invoke(it: IrcConnection) {
        // With no space in args, the reason is empty; "bob spamming" gives "spamming".
        it.kick(channel, nick, args.substringAfter(' ', ""))
    }
}
