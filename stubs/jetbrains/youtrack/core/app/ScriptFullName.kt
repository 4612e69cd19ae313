// Stand-in for the host server's script full name (jetbrains.youtrack.core.app.ScriptFullName): "package/script"
// ("package->script" in the old form), as the legacy persistent/ScriptFullName.kt of the module writes it.
package jetbrains.youtrack.core.app

import java.util.regex.Pattern

class ScriptFullName(val pkg: String, val name: String, val converted: Boolean = true) {

    override fun toString(): String = if (converted) "$pkg/$name" else "$pkg->$name"

    override fun equals(other: Any?): Boolean = other is ScriptFullName &&
        converted == other.converted && pkg == other.pkg && name == other.name

    override fun hashCode(): Int = toString().hashCode()

    companion object {
        private val NEW_NAME_PATTERN = Pattern.compile("(.+/)+(.+)")
        private val OLD_NAME_PATTERN = Pattern.compile("(.+->)+(.+)")

        fun parse(fullName: String): ScriptFullName {
            val old = fullName.contains("->")
            val matcher = (if (old) OLD_NAME_PATTERN else NEW_NAME_PATTERN).matcher(fullName)
            if (!matcher.find()) throw IllegalArgumentException("Invalid full name format: $fullName")
            val pkg = matcher.group(1).removeSuffix(if (old) "->" else "/")
            return ScriptFullName(pkg, matcher.group(2), !old)
        }
    }
}
