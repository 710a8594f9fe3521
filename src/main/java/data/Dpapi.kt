package data

import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64

/**
 * Windows DPAPI (Crypt32) helpers. Sealed values carry the "dpapi:" prefix
 * followed by the Base64 of the protected bytes.
 */
internal object Dpapi {
    private const val PREFIX = "dpapi:"

    /** True when a protect/unprotect round trip works on this machine; checked once, lazily. */
    val available: Boolean by lazy {
        // Any exception from the probe round trip makes this false instead of propagating, so
        // callers only ever see a Boolean.
        runCatching {
            val probe = "wirc".toByteArray(Charsets.UTF_8)
            String(Crypt32Util.cryptUnprotectData(Crypt32Util.cryptProtectData(probe)), Charsets.UTF_8) == "wirc"
        }.getOrDefault(false)
    }

    /**
     * Returns null, never the plain text, when DPAPI is unavailable or sealing fails.
     */
    fun protect(plain: String): String? = if (!available) null else runCatching {
        val sealed = Crypt32Util.cryptProtectData(plain.toByteArray(Charsets.UTF_8))
        PREFIX + Base64.getEncoder().encodeToString(sealed)
    }.getOrNull()

    fun unprotect(sealed: String): String? {
        // A value without the prefix returns null, the same result as a failed decrypt.
        if (!sealed.startsWith(PREFIX)) return null
        return runCatching {
            val bytes = Base64.getDecoder().decode(sealed.removePrefix(PREFIX))
            String(Crypt32Util.cryptUnprotectData(bytes), Charsets.UTF_8)
        }.getOrNull()
    }
}
