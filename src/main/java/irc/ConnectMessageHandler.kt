package irc

import data.ServerConfig
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

internal class ConnectMessageHandler(
    private val config: ServerConfig,
    private val conn: Ref.ObjectRef<IrcConnection>,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        // Status messages from a connection that is no longer the registered one are ignored
        val current = ConnectionManager.connections[config.id]
        // This compares identity, so only this exact connection object updates status.
        if (current !== conn.element) return
        // The newest status for a server replaces its previous one, and it updates right away
        // while the main line is queued.
        ConnectionManager._statuses.update { it + (config.id to msg) }
        ConnectionManager.enqueue(ConnectMessageEnqueue(config, msg))
    }
}
