/*
 * Supplies a deferred factory for the link from a plugin configuration to its entry
 * configurations. The opposite property and both database property names are fixed at construction
 * and passed through on every invoke call.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.reflect.KProperty1

import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.util.entityType

// Lazily builds the optional parent-to-children link to the entry configurations.
class XdAbstractPluginConfigurationSpecialInlinedXdChildren0NDefaultClosure(
        private val oppositeLink: KProperty1<XdAbstractPluginEntryConfiguration, XdAbstractPluginConfiguration?>,
        private val dbPropertyName: String,
        private val dbOppositePropertyName: String) : () -> XdParentToManyChildrenLink<XdAbstractPluginConfiguration, XdAbstractPluginEntryConfiguration> {
    /**
     * Each call builds a new link object typed by the entry configuration's entity type.
     */
    override fun invoke(): XdParentToManyChildrenLink<XdAbstractPluginConfiguration, XdAbstractPluginEntryConfiguration> =
            XdParentToManyChildrenLink(XdAbstractPluginEntryConfiguration::class.entityType,
                    oppositeLink, dbPropertyName, dbOppositePropertyName, false)
}
