package ui

/**
 * Sets a `nick!*@*` ban mask on [channelName] and then kicks the nick, in one action.
 */
class BanAndKickHandler(
    private val serverId: String,
    private val channelName: String
) : (String, String) -> Unit {

    override fun invoke(nick: String, reason: String) {
        // Ban first, then kick, so the nick cannot rejoin between the two steps.
        withConnection(serverId, channelName) {
            it.ban(channelName, "$nick!*@*")
            it.kick(channelName, nick, reason)
        }
    }
}
