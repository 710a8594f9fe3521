/*
 * Waits the multi-click interval, then opens the URL in a browser.
 */
package ui

import kotlinx.coroutines.delay

suspend fun openUrlAfterDelay(
  multiClickMillis: Int,
  url: String,
) {
  delay(multiClickMillis.toLong())
  openUrlInBrowser(url)
}
