/*
 * Empties a channel user list when the client itself joins, ignoring the old list.
 */
package irc

import data.ChannelUser

internal object ClearUsersOnJoinTransform : (List<ChannelUser>) -> List<ChannelUser> {
    /**
     * The current list is ignored, so the result is always empty.
     */
    override fun invoke(it: List<ChannelUser>): List<ChannelUser> = emptyList()
}
