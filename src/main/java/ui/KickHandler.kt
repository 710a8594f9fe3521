package ui

/**
 * Kicks a nick from [channelName] with the given reason.
 */
class KickHandler(
    private val serverId: String,
    private val channelName: String
) : (String, String) -> Unit {

    override fun invoke(nick: String, reason: String) {
        // Nick and reason are passed to kick unchanged, with no trimming.
        withConnection(serverId, channelName) { it.kick(channelName, nick, reason) }
    }
}
