package ui

import irc.ConnectionManager

/** Removes the given ban masks from [channelName] in one call. */
class RemoveBans(
    private val serverId: String,
    private val channelName: String
) : (List<String>) -> Unit {

    override fun invoke(masks: List<String>) {
        // All masks go in a single call, not one call per mask.
        ConnectionManager.removeBans(serverId, channelName, masks)
    }
}
