package ui

// Kicks the nick with an empty reason.
internal fun KickAction(onKick: (String, String) -> Unit, nick: String): () -> Unit = { onKick(nick, "") }
