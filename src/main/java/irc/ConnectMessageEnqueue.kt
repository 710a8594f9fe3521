/*
 * Queued task posting a connection status message as a SYSTEM main line, prefixed with the server
 * label.
 */
package irc

import data.MessageKind
import data.ServerConfig

internal class ConnectMessageEnqueue(
    private val config: ServerConfig,
    private val msg: String,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.addMainLine(MessageKind.SYSTEM, null, "[${config.label}] $msg")
    }
}
