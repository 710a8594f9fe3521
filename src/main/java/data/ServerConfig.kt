package data

/**
 * One saved server. [autoJoin] holds the channels to join, separated by commas or spaces;
 * [connectCommands] holds the lines sent after the MOTD, one a line.
 */
data class ServerConfig(
    val id: String,
    val label: String,
    val host: String,
    val port: Int,
    val useTls: Boolean,
    val nick: String,
    val autoJoin: String = "",
    val connectCommands: String = "",
)
