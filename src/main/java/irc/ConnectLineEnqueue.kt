/*
 * Queued task passing one parsed line to ConnectionManager.handleLine for this server's id.
 */
package irc

import data.ServerConfig

internal class ConnectLineEnqueue(
    private val config: ServerConfig,
    private val line: ParsedLine,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.handleLine(config.id, line)
    }
}
