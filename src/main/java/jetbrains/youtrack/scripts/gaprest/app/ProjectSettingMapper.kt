/*
 * Maps a project entity to a settings map by wrapping it as a Project and reading its type, id,
 * short name, name and icon, and it is registered as a Spring component for the project entity
 * type.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlinx.dnq.XdEntity

import org.springframework.stereotype.Component

@Component
class ProjectSettingMapper : EntitySettingMapper {
  override val entityType get() = XdProject.entityType

  override fun map(entity: XdEntity): Map<String, Any?> {
    // only project entities are accepted here
    entity as XdProject
    return toMap(XodusDatabase.wrap(Project::class.java, entity.entity),
      Project::`$type`, Project::id, Project::shortName, Project::name, Project::icon)
  }
}
