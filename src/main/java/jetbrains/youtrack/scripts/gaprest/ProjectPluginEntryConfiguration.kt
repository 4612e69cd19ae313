/*
 * Exposes one plugin entry configuration of a project over REST, backed by an
 * XdPluginEntryConfiguration. The pluggable object and parent configuration are read-only wrappers
 * of linked persistent entities, while the enabled flag and visibility settings can be edited.
 * Broken state and validation problems are worked out on each access from
 * loadedPluggableObjectsLocal for the owning project. On update, updateFrom copies the enabled
 * flag, runs quick fixes for the problems the request names, and then passes on visibility
 * changes.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.scripts.checker.problem.fix.QuickFix
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.VisibilityAware
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration

@SecondarySerializer
abstract class ProjectPluginEntryConfiguration : DatabaseEntity() {

  override val xdEntity: XdPluginEntryConfiguration by entityDelegate()

  open val pluggableObject: PluggableObject by readOnlyDelegate {
    pluggableObjectsTypeMapping.wrap(xdEntity.entry.entity)
  }

  open val configuration: ProjectPluginConfiguration by readOnlyDelegate {
    XodusDatabase.wrap(ProjectPluginConfiguration::class.java, xdEntity.pluginConfiguration.entity)
  }

  open val visibilitySettings: VisibilitySettings by editableDelegate {
    // The cast assumes the persistent entry implements VisibilityAware and fails with
    // ClassCastException if it does not.
    VisibilitySettings.wrap(xdEntity as VisibilityAware)
  }
  var enabled by boolean()

  /**
   * Worked out on each call, so the result follows the set of pluggable objects loaded at that
   * moment.
   */
  open fun isBroken(): Boolean = !loadedPluggableObjectsLocal.isApplicable(project, xdEntity.entry)

  /**
   * Not cached: every read asks for validation again and wraps each problem in a new RuleProblem,
   * so ids are compared against current problems only.
   */
  open val problems: Iterable<RuleProblem>
    get() = loadedPluggableObjectsLocal.getValidationProblems(project, xdEntity.entry)
      .map { RuleProblem().defineProblem(it) }

  private val project
    get(): XdProject = (xdEntity.pluginConfiguration as XdProjectPluginConfiguration).project

  override fun updateFrom(that: Entity) {
    // Smart cast so the typed properties of the incoming entity can be read; any other Entity type
    // throws ClassCastException.
    that as ProjectPluginEntryConfiguration

    super.updateFrom(that)
    apply(that, ProjectPluginEntryConfiguration::enabled)
    if (that provides ProjectPluginEntryConfiguration::problems) {
      // Requested problems are fixed only if they are still reported and fixable
      val requestedIds = that.problems.map { it.id }.toSet()
      // Requested ids that are no longer reported are skipped without error: with requested {a, b}
      // and current {a}, only a is handled.
      problems.filter { it.id in requestedIds }.mapNotNull { it.problem }.forEach {
        if (it.canBeFixed) {
          it.permittedFixes.forEach(QuickFix::apply)
        } else {
          // Fixes already applied for earlier problems in this loop are not rolled back by this
          // method before the exception.
          throw LocalizedBadRequestException("RuleProblem.this_problem_is_out_of_date")
        }
      }
    }
    if (that provides ProjectPluginEntryConfiguration::visibilitySettings)
      visibilitySettings.updateFrom(that.visibilitySettings)
  }

  /**
   * No access check is made at this level.
   */
  override fun isAccessible(): Boolean = true
}
