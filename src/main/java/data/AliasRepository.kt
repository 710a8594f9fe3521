package data

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.util.Locale

object AliasRepository {

    /**
     * Replaced as a whole by init and reload, never changed in place.
     */
    private var aliases: Map<String, String> = emptyMap()

    /**
     * The aliases file in use right now, as picked by [resolveAliasFile].
     */
    lateinit var activeFile: File
        private set

    fun init() {
        // Must run before reload or tryRunAlias, because activeFile is lateinit and reading it
        // earlier throws.
        activeFile = resolveAliasFile()
        aliases = loadAliases(activeFile)
        println("[AliasRepository] Using aliases file: ${activeFile.absolutePath} (${aliases.size} aliases loaded)")
    }

    fun reload(): Int {
        // Rereads the file picked at init; the file choice is not resolved again.
        aliases = loadAliases(activeFile)
        return aliases.size
    }

    /**
     * Whether [command] (case-insensitive) is a loaded alias. The reserved
     * `reload` name never counts as one.
     */
    fun hasAlias(command: String): Boolean {
        // Locale.ROOT matches how loadAliases lowercases names, so lookups don't depend on the
        // system locale.
        val key = command.lowercase(Locale.ROOT)
        return key != RESERVED_RELOAD && aliases.containsKey(key)
    }

    /**
     * Runs [command]'s alias action with [args] - returns false (and runs
     * nothing) if the command isn't an alias or is the reserved `reload`,
     * so the caller can decide what to do next with it instead.
     */
    fun tryRunAlias(command: String, args: String): Boolean {
        val key = command.lowercase(Locale.ROOT)
        if (key == RESERVED_RELOAD) return false   // reserved, can't be remapped
        val action = aliases[key] ?: return false
        runAction(action, args)
        return true
    }

    /**
     * Each action carries its own "type:" prefix:
     *   path:X -> opens X (a file or folder) in Explorer
     *   url:X  -> opens X in the default browser
     *   run:X  -> launches X through cmd's start
     * Actions without a prefix are ignored.
     *
     * {arg} in the target is replaced with whatever the user typed after
     * the command. For `url:` the text is percent-encoded first (via
     * [encodeArgForUrl]); for `path` and `run` it is inserted as typed.
     */
    private fun runAction(action: String, args: String) {
        val colonIdx = action.indexOf(':')
        if (colonIdx < 0) return
        val type = action.substring(0, colonIdx).trim()
        val rawTarget = action.substring(colonIdx + 1).trim()
        // Only url: text is encoded, e.g. "café au lait" becomes "caf%C3%A9+au+lait".
        val substitutedArg = if (type == "url") encodeArgForUrl(args) else args

        // run: doesn't escape anything - cmd's start can't keep shell
        // metacharacters as literals, so typed input containing them is
        // refused. This only matters when {arg} is actually being
        // substituted into the target; a plain static run: alias is left alone.
        if (type == "run" && rawTarget.contains("{arg}") && args.any { it in CMD_METACHARACTERS }) {
            println("[AliasRepository] Refused run: alias argument containing cmd special characters")
            return
        }

        // {arg} substitution applies to any action type, so an alias can also
        // build a path dynamically. path: isn't URL-encoded - the raw typed
        // text is meant to go straight into the filesystem path.
        val target = if (rawTarget.contains("{arg}")) {
            rawTarget.replace("{arg}", substitutedArg)
        } else {
            rawTarget
        }
        // E.g. "url:{arg}" used with no typed text gives an empty target, and nothing runs.
        if (target.isBlank()) return

        // Desktop.browse hands any scheme to whatever handler the OS has
        // registered for it, so only well-known web/mail/IRC schemes are let through.
        if (type == "url") {
            val scheme = target.substringBefore(':', "").lowercase(Locale.ROOT)
            val allowedSchemes = setOf("http", "https", "mailto", "irc", "ircs")
            if (scheme !in allowedSchemes) {
                println("[AliasRepository] Refused url: alias target with scheme '$scheme'")
                return
            }
        }

        try {
            when (type) {
                // run: is handed off to cmd's start rather than ProcessBuilder
                // directly, so file associations resolve the way they would
                // for a user typing the command in a console.
                "run" -> ProcessBuilder("cmd", "/c", "start", "\"\"", target).start()
                "url" -> Desktop.getDesktop().browse(URI(target))
                "path" -> Desktop.getDesktop().open(File(target))
                else -> println("[AliasRepository] Unknown alias action type '$type' in \"$action\"")
            }
        } catch (e: Exception) {
            // Failures such as an invalid URI or an unsupported Desktop action are logged here and
            // never reach the caller.
            println("[AliasRepository] Failed to run alias action \"$action\" (target=\"$target\"): ${e.message}")
        }
    }

    /**
     * Encodes [args] for use inside a URL: spaces become '+', ASCII letters
     * and digits and URL-reserved characters (including '%') are kept as
     * they are, and every other character is UTF-8 percent-encoded.
     */
    private fun encodeArgForUrl(args: String): String {
        // '%' is kept, so text already holding "%20" passes through unchanged rather than becoming
        // "%2520".
        val safe = "-_.~:/?#[]@!\$&'()*+,;=%"
        return buildString {
            for (c in args) {
                when {
                    c == ' ' -> append('+')
                    // The ASCII bound sends non-ASCII letters like 'é' to percent-encoding
                    // instead.
                    c.isLetterOrDigit() && c.code < 128 -> append(c)
                    c in safe -> append(c)
                    else -> append(URLEncoder.encode(c.toString(), "UTF-8"))
                }
            }
        }
    }

    /**
     * One alias per line, format:  /name = type:target  (the leading slash
     * is optional) - see [runAction] for the action forms. Case-insensitive
     * names, stored lowercase. Blank lines, #comments, lines without '=' and
     * the reserved `reload` name are ignored.
     */
    private fun loadAliases(file: File): Map<String, String> {
        // A missing file yields no aliases, so reload then returns 0.
        if (!file.exists()) return emptyMap()
        val map = mutableMapOf<String, String>()
        file.readLines().forEach { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEach
            val eqIdx = trimmed.indexOf('=')
            if (eqIdx < 0) return@forEach
            val name = trimmed.substring(0, eqIdx).trim().removePrefix("/").lowercase(Locale.ROOT)
            val action = trimmed.substring(eqIdx + 1).trim()
            if (name.isNotEmpty() && action.isNotEmpty() && name != RESERVED_RELOAD) {
                // A later line with the same name replaces the earlier one.
                map[name] = action
            }
        }
        return map
    }

    /**
     * Picks the one aliases file to load:
     *
     * - If the Compose resources dir holds an aliases.txt and that folder is
     * writable, the bundled file itself is used.
     *
     * - If it isn't writable, the bundled file is copied once into
     * %APPDATA%/wIRC/aliases.txt (or default starter content is written
     * there if the copy fails) and that copy is used from then on.
     *
     * - Without a bundled file, %APPDATA%/wIRC/aliases.txt is used, seeded
     * with the default starter content if it doesn't exist yet.
     */
    private fun resolveAliasFile(): File {
        val appDataFile = File(File(appDataRoot(), "wIRC"), "aliases.txt")

        val resourcesDirProp = System.getProperty("compose.application.resources.dir")
        if (resourcesDirProp != null) {
            val bundled = File(resourcesDirProp, "aliases.txt")
            if (bundled.exists()) {
                // Writability is judged by actually creating a probe file in the folder.
                return if (isDirectoryWritable(bundled.parentFile)) {
                    bundled
                } else {
                    // Only copied when no %APPDATA% copy exists yet - later
                    // changes to the bundled file are never merged into it.
                    println("[AliasRepository] ${bundled.absolutePath} is not writable (Program Files protection) - falling back to ${appDataFile.absolutePath}")
                    if (!appDataFile.exists()) {
                        appDataFile.parentFile?.mkdirs()
                        try {
                            bundled.copyTo(appDataFile)
                        } catch (e: Exception) {
                            println("[AliasRepository] Couldn't copy bundled aliases.txt (${e.message}) - writing default starter content instead")
                            appDataFile.writeText(defaultAliasesContent)
                        }
                    }
                    appDataFile
                }
            }
        }
        if (!appDataFile.exists()) {
            appDataFile.parentFile?.mkdirs()
            appDataFile.writeText(defaultAliasesContent)
        }
        return appDataFile
    }

    internal fun appDataRoot(): File {
        val appData = System.getenv("APPDATA")
        // Without APPDATA set, the roaming folder under the user home is used instead.
        return if (appData != null) File(appData) else File(System.getProperty("user.home"), "AppData/Roaming")
    }

    private fun isDirectoryWritable(dir: File?): Boolean {
        if (dir == null) return false
        return try {
            // nanoTime in the name keeps the probe from colliding with an existing file.
            val probe = File(dir, ".wirc_write_test_${System.nanoTime()}.tmp")
            probe.writeText("")
            probe.delete()
            true
        } catch (_: Exception) {
            false
        }
    }
}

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
