/*
 * Exposes MiscellaneousObject models as pluggable objects by wrapping a plugin entry's entity as a
 * MiscellaneousPluggableObject REST representation.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.model.MiscellaneousObject
import org.springframework.stereotype.Component
import kotlin.reflect.KClass

@Component
class MiscellaneousPluggableObjectTypeProvider : PluggableObjectsTypeProvider {
  override val pluggableObjectModelClass: KClass<MiscellaneousObject> = MiscellaneousObject::class

  /**
   * Wraps the entry's underlying entity, then casts the result to the PluggableObject base type.
   */
  override fun doWrap(pluginEntry: XdPluginEntry) : PluggableObject =
      XodusDatabase.wrap(MiscellaneousPluggableObject::class.java, pluginEntry.entity) as PluggableObject
}
