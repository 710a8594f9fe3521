package ui

/** Next id after the given one, for new server configs. */
internal object NextServerId : (Int) -> Int? {
    /**
     * Never returns null; at Int.MAX_VALUE the sum wraps to Int.MIN_VALUE.
     */
    override fun invoke(max: Int): Int? = max + 1
}
