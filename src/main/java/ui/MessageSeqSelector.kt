package ui

import data.IrcMessage

/** Keys the message list by `IrcMessage.seq`. */
object MessageSeqSelector : (IrcMessage) -> Any {
    /**
     * Two messages with the same seq would share one key, so seq must be unique in the list.
     */
    override fun invoke(msg: IrcMessage): Any = msg.seq
}
