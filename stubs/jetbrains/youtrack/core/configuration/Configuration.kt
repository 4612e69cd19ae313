// Stand-in for the host server's configuration (jetbrains.youtrack.core.configuration): parameters and modes read
// from the system properties.
package jetbrains.youtrack.core.configuration

/** An integer setting: the system property of that name, or the default. */
class IntParameter(val name: String, private val defaultValue: Int) {
    val value: Int get() = System.getProperty(name)?.trim()?.toIntOrNull() ?: defaultValue

    override fun toString() = "$name=$value"

    companion object {
        fun fromConfig(name: String, defaultValue: Int) = IntParameter(name, defaultValue)
    }
}

/** The modes the server runs in. */
class CentralManager {
    /** Development mode: jetbrains.youtrack.debug=true. */
    val isAppDebugMode: Boolean get() = java.lang.Boolean.getBoolean("jetbrains.youtrack.debug")

    /** Maintenance mode with outgoing activity off: jetbrains.youtrack.dumbMode=true. */
    val isAppDumbMode: Boolean get() = java.lang.Boolean.getBoolean("jetbrains.youtrack.dumbMode")
}

val centralManager = CentralManager()
