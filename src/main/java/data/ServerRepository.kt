/*
 * Loads the saved server list once at construction, publishes it as a state flow, and on every
 * save rewrites the whole JSON file through a temporary file. Connect commands pass through Dpapi
 * on both read and write; every other field is plain JSON.
 */
package data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved server list, kept in `servers.json` in [rootDir]. Connect commands are written only
 * sealed by [Dpapi]; where sealing is not available they are kept in memory for this run only.
 */
class ServerRepository(rootDir: File) {
    /**
     * Declared before _servers because load() runs during that initializer and reads this file.
     */
    private val file = File(rootDir, "servers.json")
    private val _servers = MutableStateFlow(load())
    val servers: StateFlow<List<ServerConfig>> = _servers.asStateFlow()

    /** Adds [config], or replaces the saved server with the same id, and writes the list. */
    @Synchronized
    fun save(config: ServerConfig) {
        val list = _servers.value
        // Replacing in place keeps the server's position in the list; a new id goes to the end.
        _servers.value = if (list.any { it.id == config.id }) {
            list.map { if (it.id == config.id) config else it }
        } else {
            list + config
        }
        persist()
    }

    private fun load(): List<ServerConfig> {
        if (!file.exists()) return emptyList()
        return try {
            // Any parse error, including a record without an id, leaves the whole list empty
            // rather than partly read.
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing fields take defaults, such as port 6667 and no TLS.
                ServerConfig(
                    id = o.getString("id"),
                    label = o.optString("label", ""),
                    host = o.optString("host", ""),
                    port = o.optInt("port", 6667),
                    useTls = o.optBoolean("useTls", false),
                    nick = o.optString("nick", ""),
                    autoJoin = o.optString("autoJoin", ""),
                    // A sealed value that can't be opened reads as no commands.
                    connectCommands = Dpapi.unprotect(o.optString("connectCommandsSealed", "")) ?: "",
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun persist() {
        val arr = JSONArray()
        for (s in _servers.value) {
            arr.put(JSONObject().apply {
                put("id", s.id)
                put("label", s.label)
                put("host", s.host)
                put("port", s.port)
                put("useTls", s.useTls)
                put("nick", s.nick)
                put("autoJoin", s.autoJoin)
                // Nothing is written when sealing yields null, so those commands are not in the
                // file and read back as empty on the next start.
                if (s.connectCommands.isNotEmpty()) Dpapi.protect(s.connectCommands)?.let { put("connectCommandsSealed", it) }
            })
        }
        file.parentFile?.mkdirs()
        // Writing a sibling temp file and then moving it over the target means an interrupted
        // write leaves the previous file whole.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(arr.toString())
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            // Where the file system cannot move atomically, a plain replacing move is used.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
