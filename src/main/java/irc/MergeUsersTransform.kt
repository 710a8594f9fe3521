/*
 * Merges user lists by lowercased nick; parsed entries come first, so they replace existing
 * duplicates.
 */
package irc

import data.ChannelUser

internal class MergeUsersTransform(private val parsedUsers: List<ChannelUser>) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(existing: List<ChannelUser>): List<ChannelUser> =
        (parsedUsers + existing).distinctBy { it.nick.lowercase() }
}
