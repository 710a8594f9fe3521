/*
 * Drops every user whose nick matches the kicked nick under ConnectionManager.sameNick.
 */
package irc

import data.ChannelUser

internal class RemoveKickedTransform(private val kicked: String) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(it: List<ChannelUser>): List<ChannelUser> =
        it.filterNot { u -> ConnectionManager.sameNick(u.nick, kicked) }
}
