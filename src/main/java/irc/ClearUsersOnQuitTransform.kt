/*
 * Empties the user list of each buffer shared with the client when the client itself quits.
 */
package irc

import data.ChannelUser

internal object ClearUsersOnQuitTransform : (List<ChannelUser>) -> List<ChannelUser> {
    /**
     * The input is discarded, so this always yields an empty user list.
     */
    override fun invoke(it: List<ChannelUser>): List<ChannelUser> = emptyList()
}
