/*
 * Persistent storage entity for app-wide extension properties, with one entity tied to each
 * XdPlugin. The companion looks up the storage for a plugin and creates one only when the lookup
 * finds none, so callers reach it through findOrNew or init rather than building it directly.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.app.XdPlugin
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdParent

@ApiClass(allowNoMembers = true, disableExtensionPropertiesSearch = true)
@ApiDoc("Entity type for App global extension properties")
@ApiVisualIgnore
@ApiSince("2024.2")
class XdAppGlobalStorage(entity: Entity) : XdEntity(entity) {
  companion object: XdNaturalEntityType<XdAppGlobalStorage>("AppGlobalStorage", TransientStoreContainer) {
    /**
     * Queries storages whose plugin equals the argument; if none match, a new entity is created
     * and the block sets its plugin.
     */
    fun findOrNew(plugin: XdPlugin): XdAppGlobalStorage = findOrNew(XdAppGlobalStorage.query(XdAppGlobalStorage::plugin eq plugin)) {
      this.plugin = plugin
    }

    /**
     * Delegates to findOrNew, so repeated calls for the same plugin return the stored entity.
     */
    fun init(plugin: XdPlugin): XdAppGlobalStorage = findOrNew(plugin)
  }

  /**
   * Parent link, paired with the plugin's globalStorage property.
   */
  var plugin: XdPlugin by xdParent(XdPlugin::globalStorage)
}
