/*
 * Starts an empty pending ban list for one server channel, replacing any entries collected
 * earlier.
 */
package irc

import data.BufferKey

internal class InitBanListAction(
    private val serverId: String,
    private val channel: String,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.pendingBanLists[BufferKey(serverId, channel)] = mutableListOf()
    }
}
