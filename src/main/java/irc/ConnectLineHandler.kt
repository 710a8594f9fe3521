package irc

import data.ServerConfig
import kotlin.jvm.internal.Ref

internal class ConnectLineHandler(
    private val config: ServerConfig,
    private val conn: Ref.ObjectRef<IrcConnection>,
) : (ParsedLine) -> Unit {
    override fun invoke(line: ParsedLine) {
        // Lines from a connection that is no longer the registered one are ignored
        val current = ConnectionManager.connections[config.id]
        // This compares identity, not equality, so only this exact connection object gets through.
        if (current !== conn.element) return
        // Handling is queued through the manager instead of run inline.
        ConnectionManager.enqueue(ConnectLineEnqueue(config, line))
    }
}
