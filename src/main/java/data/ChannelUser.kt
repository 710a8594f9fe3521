/*
 * Derives a channel member's rank flags and display prefix from their mode letters; q, a and o
 * count as operator.
 */
package data

data class ChannelUser(
    val nick: String,
    val modes: String = "",
) {
    val isOp: Boolean
        get() = modes.any { it == 'q' || it == 'a' || it == 'o' }

    val isHalfOp: Boolean
        get() = modes.contains('h')

    val isVoice: Boolean
        get() = modes.contains('v')

    val canModerate: Boolean
        get() = isOp || isHalfOp

    val prefixSymbol: String
        get() = when {
            // Checks run from highest rank down, so modes "vo" give "@", not "+".
            modes.contains('q') -> "~"
            modes.contains('a') -> "&"
            modes.contains('o') -> "@"
            modes.contains('h') -> "%"
            modes.contains('v') -> "+"
            else -> ""
        }
}
