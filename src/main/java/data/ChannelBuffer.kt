package data

/** A channel's full buffer: the retained message log and the current membership. */
data class ChannelBuffer(
    val key: BufferKey,
    val messages: List<IrcMessage> = emptyList(),
    val users: List<ChannelUser> = emptyList(),
    val topic: String = "",
    /**
     * Channel modes keyed by flag letter. Null (the default) means they
     * aren't known yet.
     */
    val modes: Map<Char, String>? = null,
    /** Ban-list entries for this channel. */
    val bans: List<BanEntry> = emptyList(),
    /** Whether [bans] has been loaded. */
    val bansLoaded: Boolean = false,
)
