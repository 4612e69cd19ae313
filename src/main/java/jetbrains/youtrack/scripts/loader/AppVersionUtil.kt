/*
 * Packs a Major.Minor.Bugfix version string into one Int and unpacks it again, and checks the
 * string format without throwing.
 */
package jetbrains.youtrack.scripts.loader

import java.util.StringTokenizer

object AppVersionUtil {
    /**
     * Major is scaled by 10000000 and minor by 100000, so a version round-trips only while minor
     * is below 100 and bugfix is below 100000.
     */
    private const val MAJOR_OFFSET = 10000000
    private const val MINOR_OFFSET = 100000

    fun versionToString(version: Int): String {
        // For example, 20300045 gives major 2, minor 300045 / 100000 = 3, and bugfix 45, which
        // makes "2.3.45".
        val major = (version / MAJOR_OFFSET)
        val minor = (version % MAJOR_OFFSET) / MINOR_OFFSET
        val bugfix = (version % MINOR_OFFSET)
        return "$major.$minor.$bugfix"
    }

    /**
     * For example, "2.3.45" becomes 2*10000000 + 3*100000 + 45 = 20300045. A part count other than
     * three throws IllegalArgumentException, and a non-numeric part throws NumberFormatException.
     */
    fun versionToInt(version: String): Int {
        val tokenizer = StringTokenizer(version, ".")
        if (tokenizer.countTokens() != 3) {
            throw IllegalArgumentException("Version $version has invalid format. Should have three parts: Major.Minor.Bugfix")
        }
        val major = Integer.parseInt(tokenizer.nextToken())
        val minor = Integer.parseInt(tokenizer.nextToken())
        val bugfix = Integer.parseInt(tokenizer.nextToken())
        return major * MAJOR_OFFSET + minor * MINOR_OFFSET + bugfix
    }

    /**
     * Applies the same checks as versionToInt but returns false instead of throwing.
     */
    fun validateFormat(version: String): Boolean {
        val tokenizer = StringTokenizer(version, ".")
        if (tokenizer.countTokens() != 3) {
            return false
        }
        return try {
            Integer.parseInt(tokenizer.nextToken())
            Integer.parseInt(tokenizer.nextToken())
            Integer.parseInt(tokenizer.nextToken())
            true
        } catch (e: Exception) {
            false
        }
    }
}
