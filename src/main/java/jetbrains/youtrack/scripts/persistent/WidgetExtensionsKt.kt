/*
 * Works out which widgets show for issues, articles, projects, users, plugin settings and general
 * or page places, and creates or updates widget entities from a plugin manifest. Each place
 * property queries widgets by a list of places and passes the query to filterEnabledAndVisible.
 * That function applies filterGlobally, then filterPermitted, and then filterForProject only when
 * a project is given. fromManifest finds or creates a widget by plugin and key, links it to the
 * plugin's global configuration, then overwrites its fields from the manifest with normalized
 * paths.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.app.XdWidgetPlace
import jetbrains.youtrack.core.persistent.article.XdBaseArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.scripts.loader.WidgetManifest

import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.query

val XdIssue.widgets: Sequence<XdWidget>
    get() = findEnabledAndVisibleWidgets(XdWidgetPlace.issueRelatedPlaces, this.project)
val XdBaseArticle.widgets: Sequence<XdWidget>
    get() {
        // An article without a project gets an empty sequence instead of widgets filtered only by
        // place.
        val project: XdProject? = this.project
        return if (project != null) findEnabledAndVisibleWidgets(XdWidgetPlace.articleRelatedPlaces, project) else emptySequence<XdWidget>()
    }
val XdProject.widgets: Sequence<XdWidget>
    get() = findEnabledAndVisibleWidgets(XdWidgetPlace.projectRelatedPlaces, this)
/**
 * No project is passed, so project filtering is skipped for user widgets.
 */
val XdUser.widgets: Sequence<XdWidget>
    get() = findEnabledAndVisibleWidgets(XdWidgetPlace.userRelatedPlaces)
val XdPlugin.administrationWidgets: Sequence<XdWidget>
    get() {
        val plugin = this
        // Restricts to this plugin's own widgets in app-settings places and applies no project
        // filter.
        return run{ XdWidget.all().filter{ (it.scriptPackage eq plugin) and (it.place isIn XdWidgetPlace.appSettingsRelatedPlaces) } }.filterEnabledAndVisible()
    }
val generalWidgets: Sequence<XdWidget>
    get() = findEnabledAndVisibleWidgets(XdWidgetPlace.generalWidgetPlaces)
val pageWidgets: Sequence<XdWidget>
    get() = findEnabledAndVisibleWidgets(XdWidgetPlace.pageRelatedPlaces)
val XdWidget.attachedProjects: Iterable<XdProject>
    get() {
        val widget = this
        // The safe cast drops configurations that do not belong to a project, such as the global
        // one, so only projects remain.
        return run{ XdWidgetConfiguration.filter{ it.widget eq widget } }.asIterable().mapNotNull{ (it.pluginConfiguration as? XdProjectPluginConfiguration)?.project }
    }
fun findEnabledAndVisibleWidgets(places: List<XdWidgetPlace>, project: XdProject? = null): Sequence<XdWidget> {
    return XdWidget.all().filter{ it.place isIn places }.filterEnabledAndVisible(project)
}
fun XdQuery<XdWidget>.filterEnabledAndVisible(project: XdProject? = null): Sequence<XdWidget> {
    // The sequence is lazy, so the filters run only when the caller iterates.
    val widgets = this.asSequence().filterGlobally().filterPermitted(project)
    return if (project == null) {
        widgets
    }
    else {
        widgets.filterForProject(project)
    }
}
fun XdWidget.attachToGlobalAppConfig() {
    val config = this.scriptPackage.globalConfig
    val thisWidget = this
    // The query matches on both the configuration and the widget, so an existing link is reused
    // and repeated calls create no duplicates.
    XdWidgetConfiguration.findOrNew(XdWidgetConfiguration.query(XdWidgetConfiguration::pluginConfiguration.eq(config).and(XdWidgetConfiguration::widget.eq(thisWidget))), fun XdWidgetConfiguration.() {
        this.init(config, thisWidget)
    }
    )
}
fun XdWidget.Companion.fromManifest(widgetManifest: WidgetManifest, pkg: XdPlugin): XdWidget {
    // An unrecognized extension point makes fromString return null, and the !! then throws, so
    // nothing is updated.
    val place = XdWidgetPlace.fromString(widgetManifest.extensionPoint)!!
    val indexPath = removeWidgetsFolderPrefix(widgetManifest.indexPath)
    // The values given to new apply only on creation. The lines below overwrite the fields for
    // both new and existing widgets.
    val widget = find(pkg, widgetManifest.key) ?: new(pkg, place, indexPath, widgetManifest.key)
    widget.attachToGlobalAppConfig()
    widget.name = widgetManifest.name ?: widgetManifest.key
    widget.description = widgetManifest.description
    widget.place = place
    widget.indexPath = indexPath.lowercase()
    widget.iconPath = widgetManifest.iconPath?.run{ removeWidgetsFolderPrefix(this) }
    widget.settingsSchemaPath = widgetManifest.settingsSchemaPath?.run{ removeWidgetsFolderPrefix(this) }
    // A missing permissions list stays null rather than an empty set. Any unknown name throws
    // IllegalArgumentException after the earlier fields have already been set.
    widget.permissions = widgetManifest.permissions?.map(::getAsPermission)?.toSet()
    widget.expectedHeight = widgetManifest.expectedDimensions?.height
    widget.expectedWidth = widgetManifest.expectedDimensions?.width
    widget.defaultHeight = widgetManifest.defaultDimensions?.height
    widget.defaultWidth = widgetManifest.defaultDimensions?.width
    return widget
}
fun Permission.Companion.fromName(name: String): Permission? {
    // Matches the enum constant name exactly, case included, and returns null when nothing
    // matches.
    return Permission.values().firstOrNull{ it.name == name }
}
private fun getAsPermission(asPermission: String): Permission {
    return Permission.Companion.fromName(asPermission) ?: throw IllegalArgumentException("Invalid widget permission '" + asPermission + "'")
}
private fun removeWidgetsFolderPrefix(removeWidgetsFolderPrefix: String): String {
    // Removes one leading slash, then one "widgets/" prefix, then lowercases. For example,
    // "/widgets/Main/Index.html" becomes "main/index.html".
    return removeWidgetsFolderPrefix.removePrefix("/").removePrefix("widgets/").lowercase()
}
fun XdWidget.initProjectAttachments() {
    // Only attachable widgets are attached, once to each project the owning plugin is attached to.
    if (this.canBeAttached) {
        for (project in this.scriptPackage.attachedProjects) {
            attach(project)
        }
    }
}
