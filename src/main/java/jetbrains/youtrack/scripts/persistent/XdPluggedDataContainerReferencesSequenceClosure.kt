/*
 * Predicate keeping external references whose configuration equals the captured settings, compared
 * with equals rather than identity.
 */
package jetbrains.youtrack.scripts.persistent

internal class XdPluggedDataContainerReferencesSequenceClosure(private val settings: XdAbstractPluginConfiguration) : (XdExternalReference) -> Boolean {
            override fun invoke(it: XdExternalReference) = it.configuration == settings
}
