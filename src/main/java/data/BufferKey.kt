package data

/** Identifies one buffer: a channel, a private conversation or the main buffer, on one server. */
data class BufferKey(
    val serverId: String,
    val name: String,
)

/** The id under which [WindowPrefsRepository] keeps this buffer's window settings and geometry. */
fun BufferKey.storageId(): String = "$serverId/${name.lowercase()}"
