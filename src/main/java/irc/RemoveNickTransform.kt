/*
 * Removes all users whose nick equals the given one by ConnectionManager.sameNick comparison.
 */
package irc

import data.ChannelUser

internal class RemoveNickTransform(private val nick: String) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(it: List<ChannelUser>): List<ChannelUser> =
        it.filterNot { u -> ConnectionManager.sameNick(u.nick, nick) }
}
