/*
 * Replaces any user whose nick matches under ConnectionManager.sameNick with a fresh ChannelUser
 * appended last.
 */
package irc

import data.ChannelUser

internal class AddUserTransform(private val nick: String) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(it: List<ChannelUser>): List<ChannelUser> =
        it.filterNot { u -> ConnectionManager.sameNick(u.nick, nick) } + ChannelUser(nick)
}
