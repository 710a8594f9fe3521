/*
 * Replaces a buffer's bans with the given list, keeping the first entry per case-insensitive mask,
 * and marks bans loaded.
 */
package irc

import data.BanEntry
import data.ChannelBuffer

internal class DedupeBansTransform(private val list: List<BanEntry>) : (ChannelBuffer) -> ChannelBuffer {
    override fun invoke(it: ChannelBuffer): ChannelBuffer =
        it.copy(bans = list.distinctBy { it.mask.lowercase() }, bansLoaded = true)
}
