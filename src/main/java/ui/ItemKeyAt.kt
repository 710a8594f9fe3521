/*
 * Maps a list index to the key function's value for the user at that index.
 */
package ui

import data.ChannelUser

class ItemKeyAt(
    private val key: (ChannelUser) -> Any,
    private val items: List<ChannelUser>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
