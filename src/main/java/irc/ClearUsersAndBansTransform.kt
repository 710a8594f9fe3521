package irc

import data.ChannelBuffer

internal object ClearUsersAndBansTransform : (ChannelBuffer) -> ChannelBuffer {
    override fun invoke(buf: ChannelBuffer): ChannelBuffer {
        // bansLoaded is reset so the emptied ban list isn't treated as complete.
        return buf.copy(users = emptyList(), modes = null, bans = emptyList(), bansLoaded = false)
    }
}
