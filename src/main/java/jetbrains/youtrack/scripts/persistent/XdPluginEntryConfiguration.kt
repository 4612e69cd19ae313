/*
 * Stores one plugin entry's configuration under a parent plugin configuration, with the enabled
 * flag coming from the base class. init sets the parent through the base class, then the entry.
 * Before each flush, beforeFlush rejects an entry whose plugin differs from the parent's plugin,
 * and rejects switching on entries of MPS-language packages.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPluginEntry
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLink1

class XdPluginEntryConfiguration(entity: Entity) : XdAbstractPluginEntryConfiguration(entity) {

    /**
     * With CASCADE, deleting the referenced entry deletes this configuration as well.
     */
    var entry: XdPluginEntry by xdLink1(XdPluginEntry, onTargetDelete = OnDeletePolicy.CASCADE)

    fun init(pluginConfiguration: XdAbstractPluginConfiguration, entry: XdPluginEntry) {
        super.init(pluginConfiguration)

        this.entry = entry
    }

    override fun beforeFlush() {
        if (entry.plugin != pluginConfiguration.plugin) {
            throw object : DataIntegrityViolationException("EntryConfiguration.entry refers to plugin '${entry.plugin.name}' whereas parent PluginConfiguration refers to '${pluginConfiguration.plugin.name}'", entity = entity) {}
        }
        // Only a change to enabled triggers the MPS check, so entries that are already enabled
        // still flush when other fields change.
        if (hasChanges(XdPluginEntryConfiguration::enabled)) {
            // MPS packages are obsolete and may not be switched on
            if (enabled && pluginConfiguration.plugin.language == XdPackageLanguage.MPS) {
                throw ConstraintsValidationException(UserConstraintValidationException("Package ${pluginConfiguration.plugin.name} is obsolete and can't be enabled", entity))
            }
        }
    }

    companion object : XdNaturalEntityType<XdPluginEntryConfiguration>("PluginEntryConfiguration", TransientStoreContainer) {
        /**
         * The index is declared over the pair of parent configuration and entry.
         */
        override val compositeIndices
            get() = listOf(
                listOf(
                    XdPluginEntryConfiguration::pluginConfiguration,
                    XdPluginEntryConfiguration::entry
                )
            )
    }
}
