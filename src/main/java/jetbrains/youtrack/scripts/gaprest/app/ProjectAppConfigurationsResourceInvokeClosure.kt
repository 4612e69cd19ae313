/*
 * Exposes a project's app configurations as a REST collection resource. Creating one attaches the
 * requested app to the project and copies the submitted fields onto the stored entity, and
 * deleting removes the stored entity. Listing reads optional filter and sort parameters from the
 * current request, narrows the project's configurations through a chain of filters, sorts them,
 * then maps and filters the result. Update and delete checks both defer to the project's
 * settings-update access.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.gaprest.exception.fieldRequiredError
import jetbrains.youtrack.gaprest.filters.getGapRequest
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.attach

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

import kotlin.reflect.KClass

class ProjectAppConfigurationsResourceInvokeClosure internal constructor(private val item: Project) :
    RootEntitySequenceResource<ProjectAppConfiguration> {
  override val baseType: KClass<ProjectAppConfiguration> = ProjectAppConfiguration::class

  override fun doApply(entity: ProjectAppConfiguration): ProjectAppConfiguration {
    // A missing app raises a localized field error keyed on "app", so nothing is attached when the
    // request omits it.
    val app = entity.app ?: throw LocalizedFieldException(
        "app",
        ProjectAppConfiguration::class.java,
        fieldRequiredError(ProjectAppConfiguration::class.java, "app"),
        "ProjectAppConfiguration.app_is_required"
    )

    // The app is looked up and attached to the project, and the resulting stored entity is wrapped
    // back into the resource type before the submitted fields are copied onto it.
    val config = XodusDatabase.wrap(
        ProjectAppConfiguration::class.java,
        app.find(App::class.java).xdEntity.attach(item.xdEntity).entity
    )
    config.updateFrom(entity)

    return config
  }

  override fun doDelete(entity: ProjectAppConfiguration) {
    entity.xdEntity.delete()
  }

  override fun getAll(): Sequence<ProjectAppConfiguration> {
    // Each parameter reads only its first value, and toBooleanStrictOrNull gives null for anything
    // but exactly "true" or "false", so "TRUE" or "1" apply no filter value.
    val title = getGapRequest()?.getParameterValues("title")?.first()?.trim()
    val isCustom = getGapRequest()?.getParameterValues("isCustom")?.first()?.toBooleanStrictOrNull()
    val fromMarketplace = getGapRequest()?.getParameterValues("fromMarketplace")?.first()?.toBooleanStrictOrNull()
    val hasWidgetOrHttp = getGapRequest()?.getParameterValues("hasWidgetOrHttp")?.first()?.toBooleanStrictOrNull()
    // Tags may come as repeated parameters or comma-separated lists and are uppercased into one
    // set, so "a,b" plus "B" gives {"A", "B"}.
    val tags = getGapRequest()?.getParameterValues("tags")
      ?.flatMap { it.split(",") }
      ?.map { it.uppercase() }
      ?.toSet()
    val sort = getGapRequest()?.getParameter("sort")
    // Only the exact value "desc" selects descending order, and any other value or none sorts
    // ascending.
    val comparator: Comparator<XdProjectPluginConfiguration> = if (sort == "desc") {
      ProjectAppConfigurationsResourceInvokeGetAllInlinedCompareByDescendingClosure1x1()
    } else {
      ProjectAppConfigurationsResourceInvokeGetAllInlinedCompareByClosure1x1()
    }

    // The first filter runs as a database query scoped to the project, and the rest run in memory
    // on the sequence before sorting and mapping.
    return XdProjectPluginConfiguration
      .filter(ProjectAppConfigurationsResourceInvokeGetAllClosure1x1(item))
      .asSequence()
      .filter(ProjectAppConfigurationsResourceInvokeGetAllClosure1x2(title))
      .filter(ProjectAppConfigurationsResourceInvokeGetAllClosure1x3(tags))
      .filter(ProjectAppConfigurationsResourceInvokeGetAllClosure1x4(hasWidgetOrHttp))
      .filter(ProjectAppConfigurationsResourceInvokeGetAllClosure1x5(isCustom))
      .filter(ProjectAppConfigurationsResourceInvokeGetAllClosure1x6(fromMarketplace))
      .sortedWith(comparator)
      .map(ProjectAppConfigurationsResourceInvokeGetAllClosure1x7)
      .filter(ProjectAppConfigurationsResourceInvokeGetAllClosure1x8)
  }

  override fun getElementResource(element: ProjectAppConfiguration): Any =
    ProjectAppConfigurationsResourceInvokeGetElementResourceClosure1x1(element, this)

  override fun assertUpdateAccess() {
    item.assertUpdateSettingsAccess()
  }

  override fun assertDeleteAccess(entity: ProjectAppConfiguration?) {
    // Delete access ignores the entity and requires the same project settings access as updates.
    assertUpdateAccess()
  }
}
