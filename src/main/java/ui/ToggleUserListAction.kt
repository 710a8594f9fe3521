/*
 * Builds a handler that requests the opposite of the current user-list visibility.
 */
package ui

import data.WindowDisplaySettings

/**
 * The flag is read from the captured settings object each time the handler runs.
 */
internal fun ToggleUserListAction(
    onShowUserListChange: (Boolean) -> Unit,
    displaySettings: WindowDisplaySettings
): () -> Unit = { onShowUserListChange(!displaySettings.showUserList) }
