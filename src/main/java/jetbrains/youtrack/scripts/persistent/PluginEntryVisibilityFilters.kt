/*
 * Decides which plugin widgets and entries a user may see, checking plugin-level configuration
 * first and then widget- or entry-level configuration, per project or globally. The sequence
 * filters look up the relevant plugin configuration and hand it to isActiveAndVisibleFor. A
 * missing configuration at any level counts as visible, except for project-scoped widgets.
 * isUserPermitted separately checks a widget's declared permissions.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.app.XdWidgetScope
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

fun Sequence<XdWidget>.filterForProject(project: XdProject, user: XdUser = loggedInUser): Sequence<XdWidget> = filter {
  val projectConfig = it.scriptPackage.projectConfiguration(project)

  // A project-scoped widget is dropped when its package has no configuration for this project;
  // widgets of other scopes go on to the null case, which counts as visible.
  if (projectConfig == null && it.place.scope == XdWidgetScope.PROJECT) return@filter false
  it.isActiveAndVisibleFor(projectConfig, user)
}

fun Sequence<XdWidget>.filterGlobally(user: XdUser = loggedInUser): Sequence<XdWidget> = filter { widget ->
  val globalConfig = XdGlobalPluginConfiguration.query(
    XdGlobalPluginConfiguration::plugin eq widget.scriptPackage
  ).firstOrNull()

  widget.isActiveAndVisibleFor(globalConfig, user)
}

fun XdWidget.isActiveAndVisibleFor(config: XdAbstractPluginConfiguration?, user: XdUser): Boolean {
  // With no configuration, nothing restricts the widget, so it is shown.
  if (config == null) return true
  if (!config.isActivated) return false
  if (!config.isVisibleTo(user)) return false

  // Without a widget-specific configuration, the plugin-level checks decide; with one, it must
  // also be enabled and visible to the user.
  return XdWidgetConfiguration.query(
    XdWidgetConfiguration::widget.eq(this@isActiveAndVisibleFor).and(
      XdWidgetConfiguration::pluginConfiguration.eq(config)
    )
  ).firstOrNull()?.let {
    if (!it.enabled) return@let false
    it.isVisibleTo(user)
  } ?: true
}

fun XdPluginEntry.isVisibleGloballyFor(user: XdUser) = plugin.globalConfig.isVisibleTo(user)

fun XdPluginEntry.isVisibleInProjectFor(user: XdUser, project: XdProject): Boolean = run {
  // A plugin with no configuration for this project leaves the entry visible.
  val config = plugin.projectConfiguration(project) ?: return@run true
  if (!config.isVisibleTo(user)) return@run false

  XdPluginEntryConfiguration.filter {
    (it.entry eq this@isVisibleInProjectFor) and (it.pluginConfiguration eq config)
  }.firstOrNull()?.let {
    if (!it.enabled) return@let false
    it.isVisibleTo(user)
  } ?: true
}

fun isUserPermitted(requiredPermissions: Set<Permission>?, user: XdUser, project: XdProject? = null): Boolean {
  // Null or empty requirements permit every user.
  if (requiredPermissions.isNullOrEmpty()) return true

  // One matching permission is enough; global permissions are checked without a project.
  if (requiredPermissions.filter { it.isGlobal }.any {
      security.hasPermission(user, it)
    }) return true


  // With no project, non-global permissions are also checked without project context.
  if (project == null && requiredPermissions.any { security.hasPermission(user, it) }) return true

  if (project != null && requiredPermissions.filter { !it.isGlobal }.any {
      security.hasPermission(user, it, project)
    }) return true

  return false
}

fun Sequence<XdWidget>.filterPermitted(project: XdProject?, user: XdUser = loggedInUser): Sequence<XdWidget> =
  filter {
    // A null project means only the project-less checks apply.
    isUserPermitted(it.permissions, user, project)
  }
