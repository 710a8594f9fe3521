package ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import data.IrcMessage
import java.util.HashMap

/**
 * Binds both prefix and body PartLayouts into the shared partLayouts map
 * on enter, and removes them on dispose.
 */
internal class PartLayoutsEffect(
    private val partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    private val msg: IrcMessage,
    private val prefixLayout: PartLayout,
    private val bodyLayout: PartLayout,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffect: DisposableEffectScope): DisposableEffectResult {
        // Keys pair the message seq with 0 for the prefix and 1 for the body, so both parts of one
        // message are stored side by side.
        partLayouts[msg.seq to 0] = prefixLayout
        partLayouts[msg.seq to 1] = bodyLayout

        return object : DisposableEffectResult {
            override fun dispose() {
                // Both entries go on dispose, so a message leaving the composition leaves no stale
                // layouts for the tap and selection handlers.
                partLayouts.remove(msg.seq to 0)
                partLayouts.remove(msg.seq to 1)
            }
        }
    }
}
