/*
 * Turns one raw server line into a ParsedLine. It strips the line ending and peels off a leading
 * ':' prefix. The words before the first " :" give the uppercased command and the middle
 * parameters, and the text after it is added whole as the last parameter.
 */
package irc

/** One line from the server: prefix, command, and parameters with the trailing one last. */
data class ParsedLine(
    val prefix: String?,
    val command: String,
    val params: List<String>,
) {
    /** The nick part of a `nick!user@host` prefix, or the whole prefix. */
    val nick: String? get() = prefix?.substringBefore('!')

    companion object {
        /**
         * Parses `[:prefix] COMMAND [params...] [:trailing]`; the trailing parameter keeps its
         * spaces. A line with no command gives null.
         */
        fun parse(raw: String): ParsedLine? {
            var rest = raw.trimEnd('\r', '\n')
            var prefix: String? = null
            if (rest.startsWith(':')) {
                prefix = rest.substring(1).substringBefore(' ')
                // A prefix with no space after it leaves rest empty, so the whole line gives null.
                rest = rest.substringAfter(' ', "")
            }
            // Example: "PING :a b" gives cut 4, words [PING] and the trailing parameter "a b".
            val cut = rest.indexOf(" :")
            val words = (if (cut < 0) rest else rest.substring(0, cut)).split(' ').filter { it.isNotEmpty() }
            if (words.isEmpty()) return null
            val trailing = if (cut < 0) emptyList() else listOf(rest.substring(cut + 2))
            return ParsedLine(prefix, words[0].uppercase(), words.drop(1) + trailing)
        }
    }
}
