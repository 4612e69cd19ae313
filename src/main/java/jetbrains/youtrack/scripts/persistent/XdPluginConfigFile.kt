/*
 * Stores a named text file belonging to a plugin, with its content kept as a blob string and
 * optional fields for last update time and user. The companion looks files up by the name and
 * plugin pair, which is the same pair declared as a composite index. createOrUpdate builds on that
 * lookup to either overwrite an existing file's content or create a new file.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlin.reflect.KProperty1

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp

class XdPluginConfigFile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPluginConfigFile>("PluginConfigFile", TransientStoreContainer) {
        override val compositeIndices: List<List<KProperty1<XdPluginConfigFile, *>>>
            get() {
                return listOf(
                        listOf(
                                XdPluginConfigFile::name,
                                XdPluginConfigFile::plugin
                        )
                )
            }

        fun find(plugin: XdPlugin, name: String): XdPluginConfigFile? {
            return XdPluginConfigFile.filter { it.name.eq(name) and it.plugin.eq(plugin) }.firstOrNull()
        }

        /**
         * Reuses the entity that find returns and replaces only its content, which may be null;
         * otherwise it creates a new entity with all three values. Neither branch sets updated or
         * updatedBy.
         */
        fun createOrUpdate(plugin: XdPlugin, content: String?, name: String): XdPluginConfigFile {
            val configFile = find(plugin, name)
            return configFile?.apply { this.content = content }
                    ?: XdPluginConfigFile.new {
                        this.plugin = plugin
                        this.content = content
                        this.name = name
                    }
        }
    }


    var name: String by xdRequiredStringProp()
    var content: String? by xdBlobStringProp()
    /**
     * Deleting the target plugin cascades to delete its config files.
     */
    var plugin: XdPlugin by xdLink1(
            XdPlugin,
            onDelete = OnDeletePolicy.CLEAR,
            onTargetDelete = OnDeletePolicy.CASCADE
    )
    var updated: Long by xdLongProp()
    var updatedBy: XdUser? by xdLink0_1(XdUser)
}
