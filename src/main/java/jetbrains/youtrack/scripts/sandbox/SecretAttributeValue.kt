/*
 * Wraps a secret string so printing or concatenating it shows the mask "<***>", while the raw text
 * stays in value.
 */
package jetbrains.youtrack.scripts.sandbox

import jetbrains.youtrack.core.annotations.PluginSandbox

class SecretAttributeValue(val value: String) {
    private val isSecret: Boolean = true

    @PluginSandbox
    fun isSecret() = isSecret

    @PluginSandbox
    override fun toString(): String {
        return MASK
    }

    companion object {
        const val MASK: String = "<***>"
    }
}
