/*
 * Kinds of scrollback line, from server notices to channel events and messages.
 */
package data

/** What a scrollback line is; stored by name in the history files. */
enum class MessageKind {
    SYSTEM,
    CHAT,
    ACTION,
    NOTICE,
    JOIN,
    PART,
    QUIT,
    KICK,
    NICK,
    TOPIC,
    MODE,
}
