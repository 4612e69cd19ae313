/*
 * Exposes an XdPluginEntryConfiguration as a REST entity. It carries an editable enabled flag, the
 * owning app configuration wrapped as ProjectAppConfiguration, and the pluggable object reached
 * through the "entry" link. Updates copy only the flag on top of the base update. Visibility
 * follows access to the configuration's project.
 */
package jetbrains.youtrack.scripts.gaprest.app

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.DirectedWrapper
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.scripts.gaprest.PluggableObject
import jetbrains.youtrack.scripts.gaprest.pluggableObjectsTypeMapping
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty

open class PluggableObjectConfig : DatabaseEntity() {
    override val xdEntity: XdPluginEntryConfiguration by entityDelegate()
    var enabled: Boolean by boolean()

    /**
     * Re-wraps the raw persistent entity behind the plugin configuration so it is served as a
     * ProjectAppConfiguration resource.
     */
    val configuration: ProjectAppConfiguration by readOnlyDelegate {
        val entity = (xdEntity.pluginConfiguration as XdEntity).entity
        XodusDatabase.wrap(ProjectAppConfiguration::class.java, entity)
    }

    /**
     * Uses the custom delegate below, bound to the "entry" link, so the object is wrapped through
     * the pluggable object type mapping.
     */
    var pluggableObject: PluggableObject? by nullableDelegate { PluggableObjectDelegate() }
            .by("entry")

    override fun updateFrom(that: Entity) {
        // Any other Entity type fails here with ClassCastException before the base update runs.
        that as PluggableObjectConfig
        super.updateFrom(that)
        apply(that, PluggableObjectConfig::enabled)
    }

    override fun isAccessible(): Boolean {
        // A configuration with no project is treated as inaccessible.
        return configuration.project?.canAccess() ?: false;
    }

    class PluggableObjectDelegate() : DirectedWrapper<PluggableObjectConfig, PluggableObject>(
            PluggableObject::class.java,
            LinkMetaData(null, ChildLinkResourceFactory())
    ) {
        override fun getValue(thisRef: PluggableObjectConfig, property: KProperty<*>): PluggableObject {
            val mapping = pluggableObjectsTypeMapping
            // A missing "entry" link throws through the non-null assertion, even though the
            // property is declared nullable.
            return mapping.wrap(AssociationSemantics.getToOne(thisRef.entity, "entry")!!)
        }

        /**
         * Ignores the given metadata and returns a fresh delegate, so cloning keeps this reading
         * behaviour.
         */
        override fun cloneWith(meta: LinkMetaData<PluggableObjectConfig, PluggableObject>): LinkDelegate<PluggableObjectConfig, PluggableObject> {
            return PluggableObjectDelegate()
        }
    }
}
