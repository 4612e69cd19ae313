/*
 * Holds a script's full name as package plus name, written "pkg/name" when converted and
 * "pkg->name" otherwise. parse picks the form by looking for "->", and toString, equals and
 * hashCode all ignore version.
 */
package jetbrains.youtrack.scripts.persistent

import java.util.regex.Matcher
import java.util.regex.Pattern

class ScriptFullName(val pkg: String, val name: String, val converted: Boolean, val version: Int = 0) {

    constructor(pkg: String, name: String, converted: Boolean = true) : this(pkg, name, converted, 0)

    /**
     * The package comes from the name of the script's workflow.
     */
    constructor(s: XdScript, converted: Boolean = true) : this(
            s.workflow.name,
            s.name,
            converted
    )

    override fun toString(): String {
        return if (converted) "$pkg/$name" else "$pkg->$name"
    }

    override fun equals(other: Any?): Boolean {
        return other is ScriptFullName &&
                converted == other.converted &&
                pkg == other.pkg &&
                name == other.name
    }

    override fun hashCode(): Int {
        // Hashing the rendered string covers converted, pkg and name, matching what equals
        // compares.
        val id = toString()
        return id.hashCode()
    }

    companion object {
        /**
         * Greedy groups split at the last separator: "a/b/c" gives group 1 "a/b/" (trimmed to
         * "a/b") and name "c".
         */
        private val NEW_NAME_PATTERN = Pattern.compile("(.+/)+(.+)")
        private val OLD_NAME_PATTERN = Pattern.compile("(.+->)+(.+)")

        fun parse(fullName: String): ScriptFullName {
            var pkgName: String?
            var name: String
            val matcher: Matcher
            val splitter: String
            val correct: Boolean
            if (fullName.contains("->")) {
                matcher = OLD_NAME_PATTERN.matcher(fullName)
                splitter = "->"
                correct = false
            } else {
                matcher = NEW_NAME_PATTERN.matcher(fullName)
                splitter = "/"
                correct = true
            }
            if (matcher.find()) {
                pkgName = matcher.group(1) as String
                pkgName = pkgName.removeSuffix(splitter)
                name = matcher.group(2) as String
            } else {
                // Reached when there is no separator with text on both sides, such as "abc" or
                // "a/".
                throw IllegalArgumentException("Invalid full name format")
            }

            // Parsed names always get version 0.
            return ScriptFullName(pkgName, name, correct)
        }
    }
}
