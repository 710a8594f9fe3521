package ui

/**
 * Opens [url] in the browser.
 */
internal class OpenUrlAction(private val url: String) : () -> Unit {
    /**
     * Each call opens the browser again; repeated clicks are not merged.
     */
    override fun invoke() { openUrlInBrowser(url) }
}
