package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.attributes.service.getAppSettingsService
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.xdLink1
import kotlin.reflect.KProperty1

class XdProjectPluginConfiguration(entity: Entity) : XdPluginConfiguration(entity), VisibilityAware {

    companion object : XdNaturalEntityType<XdProjectPluginConfiguration>("ProjectPluginConfiguration", TransientStoreContainer) {

        fun new(plugin: XdPlugin, init: XdProjectPluginConfiguration.() -> Unit = {}): XdProjectPluginConfiguration {
            return new {
                init(plugin)
                init()
            }
        }

        fun find(project: XdProject, plugin: XdPlugin): XdProjectPluginConfiguration {
            return findQuery(project, plugin).first()
        }

        fun findOrNew(project: XdProject, plugin: XdPlugin): XdProjectPluginConfiguration {
            return findOrNew(findQuery(project, plugin)) {
                this.project = project
                init(plugin)
                getAppSettingsService().checkSettingRequirements(this)
            }
        }

        override val compositeIndices: List<List<KProperty1<XdProjectPluginConfiguration, *>>>
            get() = listOf(listOf(XdProjectPluginConfiguration::project, XdProjectPluginConfiguration::plugin))

        private fun findQuery(project: XdProject, plugin: XdPlugin): XdQuery<XdProjectPluginConfiguration> =
            XdProjectPluginConfiguration.filter {
                (it.project eq project) and (it.plugin eq plugin)
            }
    }

    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    override val initAttributeScope: XdAttributeScope
        get() = XdAttributeScope.PROJECT

    override fun beforeFlush() {
        if (entryConfigurations.isEmpty) {
            delete()
        }
    }
}
