/*
 * Registered as the pluggedDataMergeHandler service, this handler merges plugged data from one
 * entity into another by passing their underlying entities to XdPluggedDataContainer.merge.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.charisma.plugin.PluggedDataMergeHandler
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Service

@Service("pluggedDataMergeHandler")
class PluggedDataMergeHandlerImpl : PluggedDataMergeHandler {
    override fun merge(from: XdEntity, to: XdEntity) {
        XdPluggedDataContainer.merge(from.entity, to.entity)
    }
}
