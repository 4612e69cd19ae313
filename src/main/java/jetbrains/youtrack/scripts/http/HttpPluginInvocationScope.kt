/*
 * Lists the places an HTTP handler endpoint can be invoked from; USER and GLOBAL are flagged as
 * global-level.
 */
package jetbrains.youtrack.scripts.http

enum class HttpPluginInvocationScope(
        val isGlobalLevel: Boolean = false
) {
    ISSUE,
    ARTICLE,
    PROJECT,
    USER(true),
    GLOBAL(true);

    companion object {

        /**
         * Matches names ignoring case, so "issue" gives ISSUE; an unknown string gives null.
         */
        fun fromString(str: String): HttpPluginInvocationScope? {
            return HttpPluginInvocationScope.values().firstOrNull { it.name.equals(str, true) }
        }
    }
}
