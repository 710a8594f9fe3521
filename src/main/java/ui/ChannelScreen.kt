/*
 * Builds a chat window from remembered local state: the input field, its focus requester, the
 * settings toggle, the user whose menu is open and a pending (label, nick) reason request.
 * Scrollback and user list share one userActions builder, so both offer the same four actions for
 * a nick. When rowReason is set, ReasonPrompt appears above the input, and its OK calls onKick or
 * onBanKick. The input field hands each non-blank line to onInput on Enter. Settings and the
 * user-list toggle only report changes upward, and the screen redraws from the displaySettings it
 * is given.
 */
package ui

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import data.ChannelBuffer
import data.ChannelUser
import data.WindowDisplaySettings
import irc.mircPalette

/** User-list order: the highest rank first, then plain users. */
private val RANK_ORDER = listOf("~", "&", "@", "%", "+", "")

/**
 * The whole face of a channel or query window, which is undecorated and transparent: a title bar
 * that drags the window and holds its buttons, the topic (channels), the scrollback, the user list
 * (channels, when [WindowDisplaySettings.showUserList]) and the input line, all in the window's
 * text colour and font over its background at [WindowDisplaySettings.backgroundAlpha].
 *
 * Every line typed goes to [onInput]. Kicks go to [onKick], bans to [onBanKick], both as
 * (nick, reason). [onToggleCentral] is null for a query, which has no Channel Central.
 */
@Composable
internal fun FrameWindowScope.ChannelScreen(
    onHide: () -> Unit,
    onCloseSelf: () -> Unit,
    windowTitle: String,
    buffer: ChannelBuffer?,
    displaySettings: WindowDisplaySettings,
    colorScheme: ColorScheme,
    ownNick: String,
    isChannel: Boolean,
    onInput: (String) -> Unit,
    onKick: (String, String) -> Unit,
    onBanKick: (String, String) -> Unit,
    onAlphaChange: (Float) -> Unit,
    onTextColorChange: (Int) -> Unit,
    onFontSizeChange: (Float) -> Unit,
    onFontChange: (String) -> Unit,
    onShowUserListChange: (Boolean) -> Unit,
    onNickColorsToggle: (Boolean) -> Unit,
    onMentionHighlightColorChange: (Int) -> Unit,
    onShowImagePreviewsChange: (Boolean) -> Unit,
    onToggleCentral: (() -> Unit)?
) {
    // The saved palette index picks the window's text colour; the same colour tints the title
    // icons, the borders and the cursor.
    val textColor = mircPalette[displaySettings.textColorMircIndex]
    // An unknown font id falls back to monospace.
    val fontFamily = AppFonts.familyFor(displaySettings.fontId)
    // One style serves the title, topic, reason prompt and input line, so a font or size change
    // reaches all of them at once.
    val textStyle = TextStyle(color = textColor, fontSize = displaySettings.fontSize.sp, fontFamily = fontFamily)
    // Kept as a TextFieldValue so the cursor and selection survive recomposition. It is reset only
    // by Enter or when the screen leaves composition.
    val input = remember { mutableStateOf(TextFieldValue("")) }
    // Shared with the scrollback's onFocusInput and with the user list, so either can send typing
    // back to the input line.
    val inputFocus = remember { FocusRequester() }
    // Flipped by the settings title button. While true, the settings surface floats over the
    // top-right corner of the scrollback.
    val showSettings = remember { mutableStateOf(false) }
    // Non-null opens the user list's dropdown for that user; null means the menu is closed.
    val contextMenuUser = remember { mutableStateOf<ChannelUser?>(null) }
    // (label, nick) of the kick or ban whose reason is being asked for.
    val rowReason = remember { mutableStateOf<Pair<String, String>?>(null) }

    // The same actions serve the user list's menu and the scrollback's menu for a sender.
    val userActions: ((String) -> List<ContextMenuItem>)? = if (!isChannel) null else { nick ->
        listOf(
            ContextMenuItem("Kick", KickAction(onKick, nick)),
            ContextMenuItem("Ban", BanAction(onBanKick, nick)),
            ContextMenuItem("Kick (reason)...", KickReasonAction(nick, rowReason)),
            ContextMenuItem("Ban (reason)...", BanReasonAction(nick, rowReason))
        )
    }

    // Alpha applies only to the background colour, so text keeps full opacity over a see-through
    // window.
    Column(Modifier.fillMaxSize().background(colorScheme.background.copy(alpha = displaySettings.backgroundAlpha))) {
        // The title bar is this row, since the window has no native decorations.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the title drags, so the buttons keep their clicks.
            WindowDraggableArea(Modifier.weight(1f)) {
                // A long title is cut to one line with an ellipsis, and the buttons keep their
                // space.
                Text(windowTitle, style = textStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The Channel Central button appears only when a callback is given, which a query
            // never has.
            if (onToggleCentral != null) TitleButton(onToggleCentral) { ChannelCentralIcon(textColor) }
            TitleButton(ToggleSettingsAction(showSettings)) { WindowSettingsIcon(textColor) }
            if (isChannel) {
                // The current settings go along so the action can report the flipped user-list
                // flag.
                TitleButton(ToggleUserListAction(onShowUserListChange, displaySettings)) { ToggleUserListIcon(textColor) }
            }
            // Hide and close are separate callbacks, so the caller decides whether the window is
            // kept or dropped.
            TitleButton(onHide) {
                Icon(Icons.Default.Remove, contentDescription = "Hide window", modifier = Modifier.size(16.dp), tint = textColor)
            }
            TitleButton(onCloseSelf) { CloseWindowIcon(textColor) }
        }
        // A null buffer gives an empty topic, and the row is then skipped.
        val topic = buffer?.topic.orEmpty()
        if (isChannel && topic.isNotEmpty()) {
            // Capped at two lines so a long topic cannot push the scrollback down.
            Text(
                topic, style = textStyle, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }

        // A Box, so the settings surface overlays the scrollback and user list instead of taking
        // layout space.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Row(Modifier.fillMaxSize()) {
                // Takes all the width left after the fixed 150dp user list.
                ChannelScrollback(
                    messages = buffer?.messages ?: emptyList(),
                    displaySettings = displaySettings,
                    textColor = textColor,
                    fontFamily = fontFamily,
                    ownNick = ownNick,
                    userActions = userActions,
                    onFocusInput = { inputFocus.requestFocus() },
                    modifier = Modifier.weight(1f).fillMaxHeight()
                )
                // userActions is non-null whenever isChannel holds; the null check also lets it
                // pass as a non-null function.
                if (isChannel && displaySettings.showUserList && userActions != null) {
                    // A null buffer shows an empty list.
                    UserList(buffer?.users ?: emptyList(), displaySettings, textColor, contextMenuUser, inputFocus, input, userActions)
                }
            }
            // Placed after the Row inside the Box, so it is drawn on top of the scrollback.
            if (showSettings.value) {
                Box(Modifier.align(Alignment.TopEnd)) {
                    WindowSettingsSurface(
                        displaySettings, onAlphaChange, onTextColorChange, onFontSizeChange, onFontChange,
                        onNickColorsToggle, onMentionHighlightColorChange, onShowImagePreviewsChange
                    )
                }
            }
        }

        // The label decides the action: "Kick" calls onKick and any other label calls onBanKick.
        // For example, ("Ban", "bob") with reason "spam" calls onBanKick("bob", "spam"). Either
        // button clears rowReason first, which closes the prompt.
        rowReason.value?.let { (label, nick) ->
            ReasonPrompt(label, nick, textStyle, textColor,
                onOk = { reason ->
                    rowReason.value = null
                    if (label == "Kick") onKick(nick, reason) else onBanKick(nick, reason)
                },
                onCancel = { rowReason.value = null })
        }

        // Enter hands the line to the input handler and clears the field; a blank line is dropped.
        BasicTextField(
            value = input.value,
            onValueChange = { input.value = it.copy(text = it.text.replace("\r", "").replace("\n", "")) },
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp)
                .border(1.dp, textColor.copy(alpha = 0.35f))
                .padding(4.dp)
                .focusRequester(inputFocus)
                .onPreviewKeyEvent { ev ->
                    if (ev.type == KeyEventType.KeyDown && (ev.key == Key.Enter || ev.key == Key.NumPadEnter)) {
                        // The text is read before the field is cleared.
                        val line = input.value.text
                        input.value = TextFieldValue("")
                        // A blank line such as "   " is cleared but never sent.
                        if (line.isNotBlank()) onInput(line)
                        // Consuming Enter keeps the key from reaching the text field.
                        true
                    } else false
                },
            textStyle = textStyle,
            singleLine = true,
            cursorBrush = SolidColor(textColor)
        )
    }
}

/** A small clickable box around a title-bar icon. */
@Composable
private fun TitleButton(onClick: () -> Unit, icon: @Composable BoxScope.() -> Unit) {
    // clickable comes before padding, so the padded area around the icon also takes the click.
    Box(Modifier.clickable(onClick = onClick).padding(4.dp), contentAlignment = Alignment.Center, content = icon)
}

/**
 * The channel's users sorted by rank, then nick, each a [ChannelUserRow]; the user a row set in
 * [contextMenuUser] gets a menu of [userActions].
 */
@Composable
private fun UserList(
    users: List<ChannelUser>,
    displaySettings: WindowDisplaySettings,
    textColor: Color,
    contextMenuUser: MutableState<ChannelUser?>,
    inputFocus: FocusRequester,
    input: MutableState<TextFieldValue>,
    userActions: (String) -> List<ContextMenuItem>
) {
    // Re-sorted only when a new users list arrives. indexOf gives -1 for a symbol not in
    // RANK_ORDER, which sorts ahead of "~". Example: "carl" (""), "Al" ("@") and "bob" ("+") sort
    // as Al, bob, carl. Nicks compare in lowercase.
    val sorted = remember(users) {
        users.sortedWith(compareBy({ RANK_ORDER.indexOf(it.prefixSymbol) }, { it.nick.lowercase() }))
    }
    // The user list has a fixed width of 150dp and the full height.
    Box(Modifier.width(150.dp).fillMaxHeight()) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 6.dp)) {
            items(
                sorted.size,
                key = ItemKeyAt({ it.nick }, sorted),
                contentType = ItemContentTypeAt(NullContentType, sorted)
            ) {
                // ChannelUserRow is built with the sorted list and shared state, then invoked with
                // the item scope and the item index.
                ChannelUserRow(sorted, displaySettings, textColor, contextMenuUser, inputFocus, input)(this, it)
            }
        }
        // Read once per composition; the menu stays open while this is non-null.
        val user = contextMenuUser.value
        DropdownMenu(expanded = user != null, onDismissRequest = { contextMenuUser.value = null }) {
            if (user != null) {
                // The actions are built for the nick at the time the menu opens.
                userActions(user.nick).forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.label) },
                        onClick = { contextMenuUser.value = null; item.onClick() }
                    )
                }
            }
        }
    }
}

/** Asks for the reason of a kick or ban of [nick]; OK hands it over, Cancel drops the action. */
@Composable
private fun ReasonPrompt(
    label: String,
    nick: String,
    textStyle: TextStyle,
    textColor: Color,
    onOk: (String) -> Unit,
    onCancel: () -> Unit
) {
    // Keyed on label and nick, so a prompt for a different target starts with an empty reason.
    var reason by remember(label, nick) { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Reads, for example, "Kick bob, reason: ".
        Text("$label $nick, reason: ", style = textStyle)
        // Newlines are stripped as the reason is typed, so it stays on one line.
        BasicTextField(
            value = reason,
            onValueChange = { reason = it.replace("\r", "").replace("\n", "") },
            modifier = Modifier.weight(1f).border(1.dp, textColor.copy(alpha = 0.35f)).padding(4.dp),
            textStyle = textStyle,
            singleLine = true,
            cursorBrush = SolidColor(textColor)
        )
        Spacer(Modifier.width(6.dp))
        // OK passes the reason as typed, even if it is empty.
        Text("OK", style = textStyle, modifier = Modifier.clickable { onOk(reason) }.padding(4.dp))
        Text("Cancel", style = textStyle, modifier = Modifier.clickable(onClick = onCancel).padding(4.dp))
    }
}
