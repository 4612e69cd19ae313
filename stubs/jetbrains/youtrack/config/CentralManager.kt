// Stand-in for the host server's central settings (jetbrains.youtrack.config.centralManager): the server's version and
// build (system properties jetbrains.youtrack.version and jetbrains.youtrack.build) and its debug mode
// (jetbrains.youtrack.debug).
package jetbrains.youtrack.config

class CentralManager {
    @Suppress("SpellCheckingInspection")
    val appicationVersion: String get() = System.getProperty("jetbrains.youtrack.version", "2024.3")

    @Suppress("SpellCheckingInspection")
    val appicationBuild: String get() = System.getProperty("jetbrains.youtrack.build", "0")

    val isAppDebugMode: Boolean get() = System.getProperty("jetbrains.youtrack.debug").toBoolean()
}

val centralManager = CentralManager()
