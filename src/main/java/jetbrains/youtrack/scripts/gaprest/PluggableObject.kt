/*
 * Defines the abstract REST view of a plugin entry. The name and description fields are stored
 * strings, while script, usages, title and isGlobal are derived from the underlying XdPluginEntry.
 * Subclasses supply a type alias. Usages are served through a read-only sub-resource factory.
 * Updates are written into existing usage records found by id.
 */
package jetbrains.youtrack.scripts.gaprest

import javax.ws.rs.NotFoundException
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.scripts.gaprest.app.App
import jetbrains.youtrack.scripts.gaprest.app.PluggableObjectUsage
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.configurations
import jetbrains.youtrack.scripts.persistent.pluggableObject
import kotlin.reflect.KProperty1

/**
 * Base class for REST representations of plugin entries.
 */
abstract class PluggableObject : DatabaseEntity() {
  override val xdEntity by entityDelegate<XdPluginEntry>()

  var name by string()
  var description by string()

  /**
   * Wraps the same entity as the plugin entry, so the script view reads the entry's own record.
   */
  open val script: Script by readOnlyDelegate { XodusDatabase.wrap(Script::class.java, xdEntity.entity) }
  open var app by parent_many(App::pluggableObjects).by("workflow")
  /**
   * Keeps only configurations attached to a project plugin configuration and wraps each one. It
   * then drops those whose canAccess is false, so an entry with no such configurations yields an
   * empty result.
   */
  open val usages: Iterable<PluggableObjectUsage> by readOnlyDelegate { xdEntity.configurations.filter { config ->
    config.pluginConfiguration is XdProjectPluginConfiguration
  }.map { usage ->
    XodusDatabase.wrap(PluggableObjectUsage::class.java, usage.entity) }.filter { usage -> usage.canAccess() }
  }.resource(UsagesResourceFactory)

  override fun isAccessible(): Boolean = true

  abstract val typeAlias: String

  open fun getTitle() = xdEntity.pluggableObject?.title

  /**
   * An entry with no pluggable object counts as not global, rather than yielding null.
   */
  open fun isGlobal() = xdEntity.pluggableObject?.isGlobal ?: false

  override fun updateFrom(that: Entity) {
    super.updateFrom(that)
    that as PluggableObject
    // Usages are touched only when the incoming object carries them; otherwise the existing usages
    // are left as they are.
    if (that.provides(PluggableObject::usages)) {
      // Each incoming usage must match an existing configuration by id, since usages are never
      // created here. A missing id throws NotFoundException, and any usages before it in the loop
      // stay updated.
      that.usages.forEach { source -> (XdPluginEntryConfiguration.tryFindById(source.id)
          ?.let { XodusDatabase.wrap(PluggableObjectUsage::class.java, it.entity) }
          ?.updateFrom(source))
          ?: throw NotFoundException("Pluggable object usage not found by id ${source.id}") }
    }

  }

  object UsagesResourceFactory : ReadOnlyResourceFactory<PluggableObject, Iterable<PluggableObjectUsage>> {
    override fun getSubResourceForEntity(parent: PluggableObject, property: KProperty1<PluggableObject, Iterable<PluggableObjectUsage>>, filter: ((PluggableObject, Any?) -> Boolean)?): Any? {
      // Each usage in the sequence is exposed as a single-value resource with its own
      // sub-resources.
      return object : ReadOnlySequenceWithSubResources<PluggableObject, PluggableObjectUsage>(parent, property) {
        override fun getElementResource(element: PluggableObjectUsage): Any {
          return singleValueWithSubResources(element)
        }
      }
    }
  }
}
