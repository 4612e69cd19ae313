// Stand-in for the host server's configuration (jetbrains.charisma.main.config): the server's parameters are system
// properties; a named parameter may be known by several property names (the first set one counts).
package jetbrains.charisma.main.config

enum class ConfigurationParameter(vararg keys: String) {
    BASE_URL("jetbrains.youtrack.baseUrl", "base.url");

    val key: List<String> = keys.toList()

    val value: String? get() = key.firstNotNullOfOrNull { getParameter(it) }

    companion object {
        /** The value of the system property [name], or null. */
        @JvmStatic
        fun getParameter(name: String): String? = System.getProperty(name)

        /** The value of the system property [name], or [defaultValue]. */
        @JvmStatic
        fun getParameter(name: String, defaultValue: String): String = System.getProperty(name) ?: defaultValue
    }
}

object ConfigurationUtil {
    /** Whether the server runs as a hosted (cloud) service; a stand-alone server is not. */
    @JvmStatic
    fun isYoutrackHosted(): Boolean = System.getProperty("jetbrains.youtrack.hosted")?.toBoolean() ?: false
}
