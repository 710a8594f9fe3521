/*
 * Applies one parsed channel mode change to a ChannelBuffer: per-user mode letters, then ban
 * removals, then ban additions, plus the new mode map, returning a copy.
 */
package irc

import data.BanEntry
import data.ChannelBuffer

internal class ApplyChannelModesTransform(
    private val userChanges: List<Triple<String, Char, Boolean>>,
    private val bansRemoved: List<String>,
    private val bansAdded: List<String>,
    private val modes: Map<Char, String>,
    private val setBy: String,
    private val now: Long,
) : (ChannelBuffer) -> ChannelBuffer {
    override fun invoke(buf: ChannelBuffer): ChannelBuffer {
        var users = buf.users
        // Changes apply in list order, so +o then -o for one nick leaves it without o; adding
        // never duplicates a letter.
        for ((nick, mode, adding) in userChanges) {
            users = users.map { u ->
                if (!ConnectionManager.sameNick(u.nick, nick)) u
                else if (adding) u.copy(modes = if (u.modes.contains(mode)) u.modes else u.modes + mode)
                else u.copy(modes = u.modes.replace(mode.toString(), ""))
            }
        }
        var bans = buf.bans
        bansRemoved.forEach { mask ->
            bans = bans.filterNot { it.mask.equals(mask, ignoreCase = true) }
        }
        bansAdded.forEach { mask ->
            if (bans.none { it.mask.equals(mask, ignoreCase = true) })
                bans = bans + BanEntry(mask, setBy, now)
        }
        return buf.copy(users = users, modes = modes, bans = bans)
    }
}
