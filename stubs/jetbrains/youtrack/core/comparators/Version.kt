// Stand-in for the host server's version comparator (jetbrains.youtrack.core.comparators): "major.minor.patch"
// versions compared part by part.
package jetbrains.youtrack.core.comparators

class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {
    override fun compareTo(other: Version): Int = compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })

    override fun equals(other: Any?) = other is Version && compareTo(other) == 0

    override fun hashCode() = (major * 1000 + minor) * 1000000 + patch

    override fun toString() = "$major.$minor.$patch"

    companion object {
        /** Parses "2023.3.12345" (missing or non-numeric parts count as 0, text after a '-' is ignored). */
        fun fromString(version: String): Version {
            val parts = version.trim().substringBefore('-').split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
            return Version(parts.getOrElse(0) { 0 }, parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
        }
    }
}

fun asVersion(version: String): Version = Version.fromString(version)
