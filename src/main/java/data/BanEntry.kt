package data

/** One ban-list entry: its mask, and who set it and when, if known. */
data class BanEntry(
    val mask: String,
    val setBy: String? = null,
    val setAtMillis: Long? = null
)
