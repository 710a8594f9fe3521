package ui

import irc.ConnectionManager

/** Submits a mode-change string (e.g. "+n" or "-s") for [channelName]. */
class ChannelModeChange(
    private val serverId: String,
    private val channelName: String
) : (String) -> Unit {

    override fun invoke(change: String) {
        // The change string goes through as given, with no sign check or trimming.
        ConnectionManager.setChannelModes(serverId, channelName, change)
    }
}
