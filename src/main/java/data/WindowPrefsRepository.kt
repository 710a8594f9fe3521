/*
 * Keeps per-buffer window display settings and window geometry in two in-memory maps, mirrored to
 * one JSON file that is read once at construction. Every change runs under one lock: it updates
 * the map, pushes settings to that key's StateFlow, and rewrites the whole file. The file is
 * written to a temporary sibling first and then moved over the real file. Load and write failures
 * are swallowed, so memory is the source of truth while the process runs.
 */
package data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Persists per-window display settings and window geometry, keyed by the
 * buffer `bufferKeyId`. Backed by a `window_prefs.json` file in `rootDir`; a
 * change is pushed to an in-memory flow (for live composition reads) AND
 * written through to disk, so the settings survive a restart.
 */
class WindowPrefsRepository(rootDir: File) {
    /**
     * Every buffer key is a top-level property of this JSON object, holding its settings and any
     * geometry fields side by side.
     */
    private val file = File(rootDir, "window_prefs.json")
    /**
     * Guards stored, storedBounds and file writes; the flows map is concurrent on its own.
     */
    private val lock = Any()
    private val flows = ConcurrentHashMap<String, MutableStateFlow<WindowDisplaySettings>>()
    /**
     * Holds only keys that were explicitly set or loaded; other keys read as a default
     * WindowDisplaySettings.
     */
    private val stored = mutableMapOf<String, WindowDisplaySettings>()
    private val storedBounds = mutableMapOf<String, WindowBounds>()

    /**
     * Runs before any flow exists, so flowFor can seed new flows from loaded values.
     */
    init { loadAll() }

    /** Live display settings for [bufferKeyId]; a default is served until set. */
    fun settingsFor(bufferKeyId: String): StateFlow<WindowDisplaySettings> =
        flowFor(bufferKeyId).asStateFlow()

    /** Last persisted window geometry for [bufferKeyId], or null when none is stored. */
    fun boundsFor(bufferKeyId: String): WindowBounds? =
        synchronized(lock) { storedBounds[bufferKeyId] }

    /**
     * Persist the last-drawn window geometry for [bufferKeyId], written through
     * to disk so a relaunch restores it. A no-op when unchanged.
     */
    fun setWindowBounds(bufferKeyId: String, bounds: WindowBounds) {
        synchronized(lock) {
            // Equal geometry returns early, which skips a full file rewrite on repeated identical
            // reports.
            if (storedBounds[bufferKeyId] == bounds) return
            storedBounds[bufferKeyId] = bounds
            persist()
        }
    }

    /**
     * All the setters below copy one field through update, so each change also rewrites the file.
     */
    fun setAlpha(bufferKeyId: String, alpha: Float) = update(bufferKeyId) { it.copy(backgroundAlpha = alpha) }
    fun setTextColorMircIndex(bufferKeyId: String, index: Int) =
        update(bufferKeyId) { it.copy(textColorMircIndex = index) }
    fun setFontSize(bufferKeyId: String, fontSize: Float) = update(bufferKeyId) { it.copy(fontSize = fontSize) }
    fun setFontId(bufferKeyId: String, fontId: String) = update(bufferKeyId) { it.copy(fontId = fontId) }
    fun setShowUserList(bufferKeyId: String, show: Boolean) = update(bufferKeyId) { it.copy(showUserList = show) }

    fun setMentionHighlightColor(bufferKeyId: String, colorArgb: Int) =
        update(bufferKeyId) { it.copy(mentionHighlightColorArgb = colorArgb) }

    fun setNickColorsEnabled(bufferKeyId: String, enabled: Boolean) =
        update(bufferKeyId) { it.copy(nickColorsEnabled = enabled) }

    fun setShowImagePreviews(bufferKeyId: String, show: Boolean) =
        update(bufferKeyId) { it.copy(showImagePreviews = show) }

    private fun flowFor(bufferKeyId: String): MutableStateFlow<WindowDisplaySettings> =
        flows.getOrPut(bufferKeyId) {
            // A new flow starts from the stored value, or from defaults when the key was never
            // set.
            MutableStateFlow(synchronized(lock) { stored[bufferKeyId] } ?: WindowDisplaySettings())
        }

    private fun update(bufferKeyId: String, transform: (WindowDisplaySettings) -> WindowDisplaySettings) {
        synchronized(lock) {
            // Builds from the stored map rather than the flow value.
            val next = transform(stored[bufferKeyId] ?: WindowDisplaySettings())
            stored[bufferKeyId] = next
            // flowFor may take the same lock again; JVM monitors are re-entrant, so this does not
            // block.
            flowFor(bufferKeyId).value = next
            persist()
        }
    }

    private fun optFloatOrNull(o: JSONObject, key: String): Float? =
        if (o.has(key) && !o.isNull(key)) {
            // optDouble yields NaN for non-numeric values, which is mapped to null here.
            o.optDouble(key).toFloat().takeIf { !it.isNaN() }
        } else {
            null
        }

    private fun loadAll() {
        if (!file.exists()) return
        try {
            val root = JSONObject(file.readText())
            for (key in root.keys()) {
                val o = root.getJSONObject(key)
                // Missing fields get defaults. textColorMircIndex is clamped to 0..15, so a stored
                // 20 loads as 15. The colour is read as a Long and narrowed with toInt, which
                // keeps the low 32 bits.
                stored[key] = WindowDisplaySettings(
                    backgroundAlpha = o.optDouble("backgroundAlpha", 0.85).toFloat(),
                    textColorMircIndex = o.optInt("textColorMircIndex", 0).coerceIn(0, 15),
                    fontSize = pickerFontSize(o.optDouble("fontSize", 14.0).toFloat()),
                    fontId = o.optString("fontId", "monospace"),
                    showUserList = o.optBoolean("showUserList", true),
                    mentionHighlightColorArgb = o.optLong("mentionHighlightColorArgb", 0x40FFA100L).toInt(),
                    nickColorsEnabled = o.optBoolean("nickColorsEnabled", true),
                    showImagePreviews = o.optBoolean("showImagePreviews", false),
                )
                // Window geometry, when present.
                val bounds = WindowBounds(
                    x = optFloatOrNull(o, "windowX"),
                    y = optFloatOrNull(o, "windowY"),
                    width = optFloatOrNull(o, "windowWidth"),
                    height = optFloatOrNull(o, "windowHeight"),
                )
                // Geometry is kept only when it differs from a default-constructed WindowBounds.
                if (bounds != WindowBounds()) storedBounds[key] = bounds
            }
        } catch (_: Exception) {
            // Unreadable file → no persisted prefs/geometry.
            stored.clear()
            // Clearing drops entries parsed before the failure, so a bad file yields no prefs at
            // all rather than part of them.
            storedBounds.clear()
        }
    }

    private fun persist() {
        try {
            // Any write error is ignored; the caller's in-memory change stays in effect.
            persistOrThrow()
        } catch (_: Exception) {
            // Best-effort durability: memory is already updated.
        }
    }

    private fun persistOrThrow() {
        val root = JSONObject()
        // Union of keys, so a buffer with only geometry or only settings still gets an entry.
        for (key in stored.keys + storedBounds.keys) {
            val o = JSONObject()
            // A key without settings writes no settings fields; on the next load they fall back to
            // the defaults in loadAll.
            stored[key]?.let {
                o.put("backgroundAlpha", it.backgroundAlpha)
                o.put("textColorMircIndex", it.textColorMircIndex)
                o.put("fontSize", it.fontSize)
                o.put("fontId", it.fontId)
                o.put("showUserList", it.showUserList)
                o.put("mentionHighlightColorArgb", it.mentionHighlightColorArgb)
                o.put("nickColorsEnabled", it.nickColorsEnabled)
                o.put("showImagePreviews", it.showImagePreviews)
            }
            storedBounds[key]?.let { b ->
                b.x?.let { x -> o.put("windowX", x) }
                b.y?.let { y -> o.put("windowY", y) }
                b.width?.let { w -> o.put("windowWidth", w) }
                b.height?.let { h -> o.put("windowHeight", h) }
            }
            root.put(key, o)
        }
        file.parentFile?.mkdirs()
        // The JSON goes to a temporary file first, so an interrupted write does not truncate the
        // existing prefs file.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(root.toString())
        try {
            Files.move(
                tmp.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // This fallback still replaces the target, but the replacement may not be atomic.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
