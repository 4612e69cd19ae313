/*
 * Stores an external identifier that links a target entity to a plugin configuration. The
 * companion's new finds or creates the plugin's data container for the target, then creates the
 * reference pointing at both. Workflow scripts can read and write id and visibleId.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

@ApiClass(disableExtensionPropertiesSearch = true)
@ApiVisualIgnore
@ApiJsDocIgnore
class XdExternalReference(entity: Entity) : XdEntity(entity) {
  companion object : XdNaturalEntityType<XdExternalReference>("ExternalReference", TransientStoreContainer) {
    fun new(target: Entity, integration: XdPluginConfiguration): XdExternalReference {
      // The container is looked up by target and plugin, and created only when none is found.
      val container = XdPluggedDataContainer.findOrNew(target, integration.plugin)
      return new {
        configuration = integration
        dataContainer = container
      }
    }
  }

  @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.RW)])
  var id: String by xdRequiredStringProp()

  @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.RW)])
  var visibleId: String? by xdStringProp()

  /**
   * With CASCADE, deleting the configuration also deletes this reference.
   */
  var configuration: XdAbstractPluginConfiguration by xdLink1(XdAbstractPluginConfiguration, onTargetDelete = OnDeletePolicy.CASCADE)

  /**
   * As a parent link, this places the reference in the container's externalReferences children, so
   * deleting the container removes it.
   */
  var dataContainer: XdPluggedDataContainer by xdParent(XdPluggedDataContainer::externalReferences)
}
