package jetbrains.youtrack.scripts.sandbox

import java.nio.charset.StandardCharsets

import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * Base64 helpers available to scripts (the class is allowed for host lookup in ScriptingClassShutter).
 */
object Base64 {
    /** @return Base64 encoding of the UTF-8 bytes of [value] */
    @PluginSandbox
    @JvmStatic
    fun encode(value: String): String {
        return java.util.Base64.getEncoder().encodeToString(value.toByteArray(StandardCharsets.UTF_8))
    }

    /** @return the UTF-8 string whose bytes are Base64-encoded in [value] */
    @PluginSandbox
    @JvmStatic
    fun decode(value: String): String {
        return String(java.util.Base64.getDecoder().decode(value), StandardCharsets.UTF_8)
    }
}
