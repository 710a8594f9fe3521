package data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class MessageHistoryRepository(private val rootDir: File) {

    private fun historyDir(): File =
        File(rootDir, "history").apply { if (!exists()) mkdirs() }

    /** Filename layout without the hash suffix, still read as a fallback. */
    private fun legacyFileFor(key: BufferKey): File {
        val safeName = key.name.replace(Regex("[^a-zA-Z0-9]"), "_")
        return File(historyDir(), "${key.serverId}__$safeName.json")
    }

    private fun fileFor(key: BufferKey): File {
        val safeName = key.name.replace(Regex("[^a-zA-Z0-9]"), "_")
        // Two distinct targets can sanitise to the same safeName — e.g. `Foo-Bar` and
        // `Foo_Bar` both → `Foo_Bar` — so a sanitised name alone is not a
        // collision-proof filename. A hash of the server id and the lowercased
        // key.name tells them apart while keeping the filename readable alongside it.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("${key.serverId}$NUL${key.name.lowercase()}".toByteArray())
            .take(4)
            .joinToString("") { "%02x".format(it) }
        // take(4) keeps four digest bytes, giving an eight-hex-char suffix, e.g.
        // "s1__Foo_Bar_1a2b3c4d.json".
        return File(historyDir(), "${key.serverId}__${safeName}_$hash.json")
    }

    fun loadMessages(key: BufferKey): List<IrcMessage> {
        // Prefer the current (hashed) filename; fall back to the legacy name.
        val file = fileFor(key).takeIf { it.exists() } ?: legacyFileFor(key)
        // A missing file means there is no history yet, not an error.
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) {
            // Keep the unreadable file for inspection under a ".corrupt" name.
            file.renameTo(File(file.parentFile, "${file.name}.corrupt"))
            // The next save writes the hashed filename, so it does not overwrite the renamed
            // ".corrupt" file.
            emptyList()
        }
    }

    /**
     * Serialises saves on this instance, since concurrent saves for one key would share the same
     * ".tmp" file.
     */
    @Synchronized
    fun saveMessages(key: BufferKey, messages: List<IrcMessage>) {
        val arr = JSONArray()
        // Only the newest 500 messages survive, and older ones are dropped on every save.
        messages.takeLast(MAX_PERSISTED).forEach { arr.put(toJson(it)) }
        // Always writes the hashed name. A legacy file stays on disk but stops being read once
        // this file exists.
        val target = fileFor(key)
        val tmp = File(target.parentFile, "${target.name}.tmp")
        // Write to a temp file then atomically swap it in, so a crash mid-write
        // does not leave a truncated history file.
        tmp.writeText(arr.toString())
        try {
            Files.move(
                tmp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // This still replaces the target, but the swap may not be atomic on this filesystem.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun toJson(m: IrcMessage) = JSONObject().apply {
        put("timestampMillis", m.timestampMillis)
        put("kind", m.kind.name)
        put("sender", m.sender ?: JSONObject.NULL)
        put("rawText", m.rawText)
        put("target", m.target ?: JSONObject.NULL)
    }

    /**
     * seq is not stored, so each reloaded message gets a fresh one. An unknown kind falls back to
     * SYSTEM.
     */
    private fun fromJson(o: JSONObject) = IrcMessage(
        timestampMillis = o.optLong("timestampMillis", 0),
        kind = try {
            MessageKind.valueOf(o.optString("kind", "SYSTEM"))
        } catch (_: Exception) {
            MessageKind.SYSTEM
        },
        sender = o.optString("sender", null).takeIf { it != "null" },
        rawText = o.optString("rawText", ""),
        target = o.optString("target", null).takeIf { it != "null" },
    )

    companion object {
        // Separator in the hashed input, so that server "ab" with name "c" and server "a" with
        // name "bc" hash differently.
        private const val NUL = '\u0000'
        private const val MAX_PERSISTED = 500
    }
}
