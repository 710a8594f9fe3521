/*
 * Records one outgoing message piece for target via addOutgoing, echoed as "-> *target* piece".
 */
package irc

import data.IrcMessage

internal class SendChannelPieceAction(
    private val serverId: String,
    private val target: String,
    private val msg: IrcMessage,
    private val piece: String,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.addOutgoing(serverId, target, msg, "-> *$target* $piece")
    }
}
