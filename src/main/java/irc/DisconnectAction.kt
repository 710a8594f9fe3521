/*
 * Runs a server's disconnect: drops its pending WHOIS, posts a notice into each of its buffers,
 * empties their user lists, logs to the main view, then flushes all saves.
 */
package irc

import data.BufferKey
import data.IrcMessage
import data.MessageKind
import kotlinx.coroutines.flow.update

internal class DisconnectAction(
    private val serverId: String,
    private val openKeys: Collection<BufferKey>,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.pendingWhois.remove(serverId)
        val now = System.currentTimeMillis()
        // Keys come from stored buffers plus openKeys for this server, deduplicated so each buffer
        // gets one notice even if listed in both.
        val keys = (ConnectionManager._buffers.value.keys.filter { it.serverId == serverId } +
                openKeys.filter { it.serverId == serverId }).distinct()
        for (key in keys) {
            ConnectionManager.addMessage(key, IrcMessage(now, MessageKind.SYSTEM, null, "Disconnected from $label", key.name))
        }
        ConnectionManager._buffers.update { prev ->
            prev.mapValues { (key, buf) ->
                if (key.serverId != serverId) buf
                else buf.copy(users = emptyList())
            }
        }
        ConnectionManager.addMainLine(MessageKind.SYSTEM, null, "[$label] Disconnected")
        ConnectionManager.flushAllSaves()
    }
}
