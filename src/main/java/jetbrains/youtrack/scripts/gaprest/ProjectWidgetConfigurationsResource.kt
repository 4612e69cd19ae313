/*
 * Serves the widget configurations of one project under the plugin path "widgetConfigs". invoke
 * checks read access once and returns an anonymous sequence resource bound to that project.
 * Listing wraps the project's persistent widget configurations. Creating attaches the referenced
 * widget to the project and copies the request onto the result, and deleting detaches the widget
 * again. Writes are guarded by the project's settings-update check rather than the read check.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.detach
import jetbrains.youtrack.scripts.persistent.widgetConfigurations
import kotlinx.dnq.toXd

class ProjectWidgetConfigurationsResource : PluginResource<Project> {
  override val path: String = "widgetConfigs"

  override fun invoke(item: Project): Any {
    // Reading is allowed to users who can update the project or who hold ADMIN_READ_APP, so
    // read-only admins can list but not change.
    assertAccess(item.canUpdate() || security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
    return object : RootEntitySequenceResource<WidgetConfiguration> {
      override val baseType = WidgetConfiguration::class

      // The list is mapped eagerly and only then turned into a sequence.
      override fun getAll()
        = (item.entity.toXd<XdProject>().widgetConfigurations)
          .map { XodusDatabase.wrap(WidgetConfiguration::class.java, it.entity) }.asSequence()


      // The entity being deleted is ignored, so deleting needs the same rights as any update.
      override fun assertDeleteAccess(entity: WidgetConfiguration?) {
        assertUpdateAccess()
      }

      // The request must name a widget or !! throws. It is resolved to the stored configuration,
      // and its widget is attached to this project to get the entity that is wrapped and filled
      // from the request.
      override fun doApply(entity: WidgetConfiguration): WidgetConfiguration {
        val result = XodusDatabase.wrap(WidgetConfiguration::class.java,
          (entity.widget!!.find<WidgetConfiguration>().xdEntity.widget).attach(item.xdEntity).entity)
        result.updateFrom(entity)
        return result
      }

      override fun assertUpdateAccess() {
        item.assertUpdateSettingsAccess()
      }

      override fun doDelete(entity: WidgetConfiguration) {
        // Removes the widget's link to this project; a request without a widget throws at !!.
        entity.widget!!.xdEntity.widget.detach(item.xdEntity)
      }
    }
  }
}
