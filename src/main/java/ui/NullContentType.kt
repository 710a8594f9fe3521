/*
 * Maps every item to null, so items get no content type.
 */
package ui

object NullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null, for any input.
     */
    override fun invoke(item: Any?): Any? = null
}
