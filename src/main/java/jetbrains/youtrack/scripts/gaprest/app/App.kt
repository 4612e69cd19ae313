/*
 * Exposes a stored plugin entity as a REST App resource, where most properties read and write
 * fields and links of xdEntity and collections or nested objects are wrapped into their own
 * resource types. Updates arrive through updateFrom, which applies the base package update first
 * and then copies pluggable objects and the global configuration only when the incoming App
 * provides them. Lookup goes by name through customFind rather than by id.
 */
package jetbrains.youtrack.scripts.gaprest.app

import javax.ws.rs.NotFoundException
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.app.WidgetView
import jetbrains.charisma.persistent.app.widgetsProvider
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_collection
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.util.CustomFindableDatabaseEntity
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.scripts.gaprest.AbstractScriptPackage
import jetbrains.youtrack.scripts.gaprest.PackageLanguage
import jetbrains.youtrack.scripts.gaprest.PluggableObject
import jetbrains.youtrack.scripts.gaprest.pluggableObjectsTypeMapping
import jetbrains.youtrack.scripts.persistent.administrationWidgets
import jetbrains.youtrack.scripts.persistent.canBeAttached
import jetbrains.youtrack.scripts.persistent.globalConfig
import jetbrains.youtrack.scripts.persistent.marketplaceLink
import kotlin.reflect.KMutableProperty1
import kotlin.sequences.asIterable

open class App() : AbstractScriptPackage(), CustomFindableDatabaseEntity<App> {
    override val xdEntity: XdPlugin by entityDelegate()

    open var description: String? by text()

    open var language: PackageLanguage? by directed(PackageLanguage::class.java)

    open var updated: Long by long()

    open var marketplaceId: Int by integer()

    open var marketplaceUpdateId: Int by integer()

    open var availableUpdateId: Int by integer()

    open var availableUpdateVersion: String? by string()

    /**
     * Computed from xdEntity on every read and never stored on this resource, so it has no setter.
     */
    open val marketplaceLink: String?
        get() = xdEntity.marketplaceLink

    open val updatedBy: User? by directed(User::class.java)

    // Stored in the "rules" link, wrapped through the pluggable objects type mapping
    open var pluggableObjects: Collection<PluggableObject> by delegate(
        AppSpecialInlinedWrappedChildCollectionClosure("workflow", pluggableObjectsTypeMapping)
    ).`by`("rules")

    /**
     * Wraps the plugin's global configuration entity as an AppConfiguration and serves it as a
     * single-value sub-resource.
     */
    open val globalConfig: AppConfiguration by editableDelegate {
        XodusDatabase.wrap(AppConfiguration::class.java, xdEntity.globalConfig.entity)
    }.resource(SingleValueResourceFactory())

    open var widgets: Collection<Widget> by child_many(Widget::class.java, AppWidgetsClosure2)

    /**
     * Each administration widget entity of the plugin is wrapped as a WidgetView.
     */
    open val adminWidgets: Iterable<WidgetView> by readOnlyDelegate(widgetsProvider.resourceFactory) {
        xdEntity.administrationWidgets.asIterable().map { XodusDatabase.wrap(WidgetView::class.java, it.entity) }
    }

    open val tags: Collection<AppTag> by directed_many(AppTag::class.java)

    /**
     * Children are linked back through the "plugin" opposite link; each collection wrapper is
     * built with this App, and sub-resources come from AppUsagesResourceFactory.
     */
    open var usages: Collection<ProjectAppConfiguration> by child_collection(ProjectAppConfiguration::class.java, "plugin") { source: App, name: String, oppositeName: String, type: Class<out ProjectAppConfiguration>? ->
        AppUsagesClosure2x1(source, name, oppositeName, type, this@App)
    }.resource(AppUsagesResourceFactory)

    /**
     * False when there are no usages, since any over an empty collection is false.
     */
    open val hasBrokenUsages: Boolean by readOnlyDelegate { usages.any { it.isBroken } }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Smart-casts the argument, so a non-App argument fails here with ClassCastException after
        // the base update has already run.
        that as App
        if (that.provides(AppUpdateFromClosure)) {
            that.pluggableObjects.forEach {
                // Every incoming object must match an existing entry by id. NotFoundException is
                // thrown when none exists, and also when the type mapping returns no wrapper,
                // because the let block then yields null.
                XdPluginEntry.tryFindById(it.id)?.let { entry ->
                    pluggableObjectsTypeMapping.wrapNullable(entry)?.updateFrom(it)
                } ?: throw NotFoundException("Pluggable object not found by id ${it.id}")
            }
        }
        // Runs after the pluggable objects, so a missing entry aborts before the configuration is
        // touched.
        if (that.provides(AppUpdateFromClosure3)) {
            globalConfig.updateFrom(that.globalConfig)
        }
    }

    open val canBeAttached: Boolean by readOnlyDelegate { xdEntity.canBeAttached }

    /**
     * Builds the sub-resource for a parent App's usages from the parent, the property and its
     * metadata.
     */
    object AppUsagesResourceFactory : ChildEntitySequenceResourceFactory<App, ProjectAppConfiguration>(ProjectAppConfiguration::class.java) {
        override fun getSubResourceForEntity(parent: App, property: KMutableProperty1<App, Collection<ProjectAppConfiguration>>, meta: MetaData<App, Collection<ProjectAppConfiguration>>): Any = AppAppUsagesResourceFactoryGetSubResourceForEntityClosure(parent, property, meta)
    }

    /**
     * Resolves the backing entity by this resource's name instead of by id.
     */
    override fun customFind(): XdPlugin? {
        return XdPlugin.find(this.name)
    }

    override fun providesCustomId(): Boolean {
        // True only when the first closure is not provided and the second one is.
        return !provides(AppProvidesCustomIdClosure) && provides(AppProvidesCustomIdClosure2)
    }
}
