@file:JvmName("AliasRepositoryKt")

package data

/**
 * Kept out of the alias map, so an alias file can never override the reload command.
 */
internal const val RESERVED_RELOAD = "reload"

/**
 * Starter content written to %APPDATA%/wIRC/aliases.txt when there is no
 * bundled aliases.txt to use or copy - see [AliasRepository.resolveAliasFile].
 */
internal val defaultAliasesContent = """
# wIRC alias commands. One alias per line: /name = type:target
#   path:X   opens X (a file or folder) in Explorer
#   url:X    opens X in the default browser
#   run:X    launches X as a process
# {arg} in the target is replaced with whatever text follows the command.
/c = path:C:\
/blog = url:https://blog.example
/url = url:{arg}

""".trimIndent()

/**
 * Typed text containing any of these makes a run: alias with {arg} refuse to start.
 */
internal const val CMD_METACHARACTERS = "&|<>^\"%\r\n"
