/*
 * Stores one configuration per project and app (XdPlugin) pair, and provides extensions that
 * attach, detach and query the app's entries and widgets in a project. Attaching walks from the
 * app to its entries and widgets. Each one finds or creates the project configuration through
 * findOrNew, then finds or creates its own entry or widget configuration and enables it. Detaching
 * never deletes: it sets enabled to false on the entry and widget configurations it finds and on
 * their owning project configuration. Read-only views start from project configurations, follow
 * entryConfigurations and filter by subtype and by the enabled flag.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.attributes.service.appSettingsService
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.model.MiscellaneousObject
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1
import kotlin.reflect.KProperty1

/**
 * Owns the entry and widget configurations of one app inside one project, and deletes itself at
 * flush when it holds none.
 */
class XdProjectPluginConfiguration(entity: Entity) : XdPluginConfiguration(entity), VisibilityAware {

    companion object : XdNaturalEntityType<XdProjectPluginConfiguration>("ProjectPluginConfiguration", TransientStoreContainer) {

        /**
         * init(plugin) runs before the caller's block, so the block can override plugin-derived
         * values. project is not assigned here, so the caller's block has to set it.
         */
        fun new(plugin: XdPlugin, init: XdProjectPluginConfiguration.() -> Unit = {}): XdProjectPluginConfiguration {
            return new {
                init(plugin)
                init()
            }
        }

        /**
         * first() fails instead of returning null when no configuration matches. Use findOrNew or
         * XdPlugin.projectConfiguration when the configuration may be absent.
         */
        fun find(project: XdProject, plugin: XdPlugin): XdProjectPluginConfiguration {
            return findQuery(project, plugin).first()
        }

        /**
         * The block runs only when nothing matches. The setting check comes after init(plugin), so
         * it sees the state that init produced.
         */
        fun findOrNew(project: XdProject, plugin: XdPlugin): XdProjectPluginConfiguration {
            return findOrNew(findQuery(project, plugin)) {
                this.project = project
                init(plugin)
                appSettingsService.checkSettingRequirements(this)
            }
        }

        /**
         * Indexing the project and plugin pair together is what lets find and findOrNew treat the
         * pair as identifying a single configuration.
         */
        override val compositeIndices: List<List<KProperty1<XdProjectPluginConfiguration, *>>>
            get() = listOf(listOf(XdProjectPluginConfiguration::project, XdProjectPluginConfiguration::plugin))

        private fun findQuery(project: XdProject, plugin: XdPlugin): XdQuery<XdProjectPluginConfiguration> =
            XdProjectPluginConfiguration.filter {
                (it.project eq project) and (it.plugin eq plugin)
            }
    }

    /**
     * Deleting the project also deletes its app configurations.
     */
    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Settings of a project configuration are initialized at project scope.
     */
    override val initAttributeScope: XdAttributeScope
        get() = XdAttributeScope.PROJECT

    /**
     * Detach only disables, so this deletion happens just for configurations whose entry and
     * widget configuration set is empty at commit.
     */
    override fun beforeFlush() {
        if (entryConfigurations.isEmpty) {
            delete()
        }
    }
}

/**
 * Reverse of the plugin link, giving all project configurations of an app.
 */
val XdPlugin.projectConfigurations by xdChildren0_N(XdProjectPluginConfiguration::plugin)

/**
 * Matches entry configurations under any owning configuration, not only project ones, which is why
 * the projects views below use a safe cast.
 */
val XdPluginEntry.entryConfigurationsQuery: XdQuery<XdPluginEntryConfiguration>
    get() = XdPluginEntryConfiguration.all().filter { it.entry eq this@entryConfigurationsQuery }

/**
 * Flattens every configuration of this project into their entry and widget configurations, without
 * duplicates.
 */
private val XdProject.abstractEntryConfigurationsQuery: XdQuery<XdAbstractPluginEntryConfiguration>
    get() = XdProjectPluginConfiguration.filter { it.project eq this@abstractEntryConfigurationsQuery }.flatMapDistinct(XdProjectPluginConfiguration::entryConfigurations)

val XdProject.entryConfigurationsQuery: XdQuery<XdPluginEntryConfiguration>
    get() = abstractEntryConfigurationsQuery.filterIsInstance(XdPluginEntryConfiguration)

val XdProject.widgetConfigurationsQuery: XdQuery<XdWidgetConfiguration>
    get() = abstractEntryConfigurationsQuery.filterIsInstance(XdWidgetConfiguration)

val XdPluginEntry.configurations: Iterable<XdPluginEntryConfiguration>
    get() = entryConfigurationsQuery.toList()


/**
 * Tests only the entry configuration's own enabled flag. The project-level enabled flag and
 * missing settings are not checked.
 */
val XdPluginEntry.activeConfigurations: Iterable<XdPluginEntryConfiguration>
    get() = entryConfigurationsQuery.filter { it.enabled eq true }.toList()

val XdProject.pluginEntryConfigurations: List<XdPluginEntryConfiguration>
    get() = entryConfigurationsQuery.toList()

val XdProject.widgetConfigurations: List<XdWidgetConfiguration>
    get() = widgetConfigurationsQuery.toList()

val XdProject.activePluginEntryConfigurations: List<XdPluginEntryConfiguration>
    get() = entryConfigurationsQuery.filter { it.enabled eq true }.toList()


/**
 * The safe cast drops entry configurations whose owner is not a project configuration.
 */
val XdPluginEntry.attachedProjects: Iterable<XdProject>
    get() = entryConfigurationsQuery
            .toList()
            .mapNotNull { (it.pluginConfiguration as? XdProjectPluginConfiguration)?.project }

val XdPluginEntry.attachedActiveProjects: Iterable<XdProject>
    get() = entryConfigurationsQuery
            .filter { it.enabled eq true }
            .toList()
            .mapNotNull { (it.pluginConfiguration as? XdProjectPluginConfiguration)?.project }

/**
 * Uses only entry-level enabled flags, like activePluginEntryConfigurations.
 */
val XdProject.activePluginEntries: Iterable<XdPluginEntry>
    get() = activePluginEntryConfigurations.map { it.entry }

/**
 * Distinct apps that have a configuration in this project, whether it is enabled or not.
 */
val XdProject.plugins: XdQuery<XdPlugin>
    get() =
        XdProjectPluginConfiguration.filter { it.project eq this@plugins }
                .mapDistinct { it.plugin }

val XdPlugin.attachedProjects: Iterable<XdProject>
    get() =
        XdProjectPluginConfiguration.filter { it.plugin eq this@attachedProjects }
                .mapDistinct { it.project }
                .asIterable()

/**
 * Entries contribute projects where their configuration is enabled. Widgets contribute whatever
 * XdWidget.attachedProjects yields.
 */
val XdPlugin.attachedActiveProjects: Iterable<XdProject>
    get() {
        val entriesWithProject = entries.asIterable()
                .flatMap { it.attachedActiveProjects }
        val widgetsWithProject = widgets.asIterable()
                .flatMap { it.attachedProjects }
        // Each list is deduplicated on its own, so overlap stays: entries [A] and widgets [A, B]
        // give [A, A, B].
        return entriesWithProject.distinct() + widgetsWithProject.distinct()
    }


/**
 * Returns null when the app has no configuration in this project.
 */
fun XdPlugin.projectConfiguration(project: XdProject): XdProjectPluginConfiguration? {
    return projectConfigurations.filter { it.project eq project }.firstOrNull()
}

val XdPluginEntry.activatedGlobally: Boolean
    get() = plugin.globalConfig.isActivated

/**
 * Checks the app-level project configuration, not this entry's configuration, and gives false when
 * none exists.
 */
fun XdPluginEntry.activatedInProject(project: XdProject): Boolean =
    plugin.projectConfiguration(project)?.isActivated ?: false

/**
 * Enabled alone is not enough: any missing required setting makes the configuration inactive.
 */
val XdAbstractPluginConfiguration.isActivated: Boolean
    get() = enabled && !missingRequiredSettings

/**
 * With enableIfDisabled true, both the project configuration and the entry configuration are
 * forced on. With false, existing flags stay as they are, but a newly created entry configuration
 * is still enabled.
 */
fun XdPluginEntry.attach(project: XdProject, enableIfDisabled: Boolean = true): XdPluginEntryConfiguration {
    if (!canBeAttached) {
        throw PackagingException(localizer.localizedMsg("XdProjectPluginConfiguration.Global_level_app_module_{0}_cannot_be_attached_to_a_project", name))
    }
    // May create the project configuration, which also runs the setting requirement check.
    val projectConfiguration = XdProjectPluginConfiguration.findOrNew(project, plugin)
    if (enableIfDisabled) {
        projectConfiguration.enabled = true
    }
    val entryConfiguration = projectConfiguration.findOrNewEntryConfiguration(this)
    if (entryConfiguration.isNew || enableIfDisabled) {
        entryConfiguration.enabled = true
    }

    return entryConfiguration
}

/**
 * Returns null when the entry was never attached to this project. Otherwise it only disables the
 * configuration, which stays stored.
 */
fun XdPluginEntry.detach(project: XdProject): XdPluginEntryConfiguration? {
    val entryConfiguration = project.entryConfigurationsQuery
        .query(XdPluginEntryConfiguration::entry eq this)
        .firstOrNull()
    entryConfiguration?.enabled = false
    return entryConfiguration
}

/**
 * Enables the widget configuration only when it is first created: an existing, disabled one stays
 * disabled. The project configuration's enabled flag is not touched.
 */
fun XdWidget.attach(project: XdProject): XdWidgetConfiguration {
    if (!canBeAttached) {
        throw PackagingException(localizer.localizedMsg("XdProjectPluginConfiguration.Widget_{0}_cannot_be_attached_to_a_project_since_it_has_global-level_extension_point_{1}", name, this.place.name))
    }
    val projectConfiguration = XdProjectPluginConfiguration.findOrNew(project, this.scriptPackage)
    val widgetConfiguration = projectConfiguration.findOrNewWidgetConfiguration(this)
    if (widgetConfiguration.isNew) {
        widgetConfiguration.enabled = true
    }

    return widgetConfiguration
}

fun XdWidget.detach(project: XdProject): XdWidgetConfiguration? {
    val widgetConfiguration = project.widgetConfigurationsQuery
        .query(XdWidgetConfiguration::widget eq this)
        .firstOrNull()
    widgetConfiguration?.enabled = false
    return widgetConfiguration
}

/**
 * An entry with no pluggable object counts as attachable. Global objects and MiscellaneousObject
 * instances do not.
 */
val XdPluginEntry.canBeAttached: Boolean
    get() = pluggableObject?.let {
        !it.isGlobal && MiscellaneousObject::class.isInstance(it).not()
    }
            ?: true


/**
 * An entry without a pluggable object counts as not global.
 */
val XdPluginEntry.isGlobal: Boolean
    get() = pluggableObject.let {
        it?.isGlobal ?: false
    }

/**
 * Apps tagged IMPORT are never attachable, and neither are apps with no entries and no widgets.
 */
val XdPlugin.canBeAttached: Boolean
    get() {
        if (XdAppTag.IMPORT in tags) return false
        if (entries.isEmpty() && widgets.isEmpty()) return false
        // at least one module or widget has to be attachable
        entries.asSequence().any(XdPluginEntry::canBeAttached)
            .takeIf { it } ?: widgets.asSequence().any(XdWidget::canBeAttached)
            .takeIf { it } ?: return false
        return true
    }

val XdPlugin.hasGlobalModule: Boolean
    get() {
        // Same chain: true when some entry is global or some widget cannot be attached.
        entries.asSequence().any(XdPluginEntry::isGlobal)
            .takeIf { it } ?: widgets.asSequence().any { !it.canBeAttached }
            .takeIf { it } ?: return false
        return true
    }

fun XdPlugin.attach(project: XdProject): XdProjectPluginConfiguration {
    // Entries that cannot be attached are skipped silently. The exception comes only when nothing
    // at all could be attached.
    val entryConfigurationList: List<XdPluginEntryConfiguration> = entries.asIterable()
        .filter(XdPluginEntry::canBeAttached)
        .map { it.attach(project) }
    // Widgets come from projectWidgets here, while detach walks all widgets.
    val widgetConfigurationList: List<XdWidgetConfiguration> = projectWidgets.asIterable()
        .filter(XdWidget::canBeAttached)
        .map { it.attach(project) }

    // Reaching this point means no child configuration was created or reused.
    if(entryConfigurationList.isEmpty() && widgetConfigurationList.isEmpty()) {
        throw PackagingException(localizer.localizedMsg("XdProjectPluginConfiguration.App_{0}_cannot_be_attached_to_a_project_since_it_contains_only_global-level_modules", name))
    }
 
    // The project configuration is read from the first child configuration, which was created
    // through the same findOrNew.
    val abstractEntryConfiguration: XdAbstractPluginEntryConfiguration? = entryConfigurationList.firstOrNull() ?: widgetConfigurationList.firstOrNull()
    return (abstractEntryConfiguration?.pluginConfiguration as XdProjectPluginConfiguration?)
        ?: XdProjectPluginConfiguration.findOrNew(project, this).also { if (it.isNew) it.enabled = true }
}

/**
 * Disables every entry and widget configuration of this app in the project, then the owning
 * project configuration. Returns null if none was found.
 */
fun XdPlugin.detach(project: XdProject): XdProjectPluginConfiguration? {
    val entryConfigurationList = entries.asIterable()
        .mapNotNull { it.detach(project) }
    val widgetConfigurationList: List<XdWidgetConfiguration> = widgets.asIterable()
        .mapNotNull { it.detach(project) }

    val abstractEntryConfiguration: XdAbstractPluginEntryConfiguration? = entryConfigurationList.firstOrNull() ?: widgetConfigurationList.firstOrNull()
    // The owner is taken from the first child configuration that was found, since entries and
    // widgets share one project configuration per app.
    val pluginConfiguration = abstractEntryConfiguration?.pluginConfiguration as XdProjectPluginConfiguration?
    pluginConfiguration?.enabled = false
    return pluginConfiguration
}
