package ui

import irc.ConnectionManager

/** Requests channel info for [channelName] on [serverId]. */
class RequestChannelInfo(
    private val serverId: String,
    private val channelName: String
) : () -> Unit {

    override fun invoke() {
        // The target is fixed when this is built; each call repeats the same request.
        ConnectionManager.requestChannelInfo(serverId, channelName)
    }
}
