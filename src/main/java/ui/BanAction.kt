package ui

// Bans the nick with an empty reason.
internal fun BanAction(onBan: (String, String) -> Unit, nick: String): () -> Unit = { onBan(nick, "") }
