/*
 * Turns a per-user content-type function into a lookup by index into the given user list.
 */
package ui

import data.ChannelUser

class ItemContentTypeAt(
    private val contentType: (ChannelUser) -> Any?,
    private val items: List<ChannelUser>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
