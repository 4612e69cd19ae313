/*
 * Stores a plugin's files as persistent file entities, each owned by an XdPlugin through its
 * resources link and identified by a path inside that plugin. The companion can find a resource by
 * plugin and path, find or create one, or always create one. Both ways of creating share one
 * private init that sets the parent, the path, the content stream and the derived file name.
 */
package jetbrains.youtrack.scripts.persistent

import java.io.InputStream

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.XdPersistentFile

import kotlin.reflect.KProperty1

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

@ApiJsIgnore
class XdPluginResource(entity: Entity) : XdPersistentFile(entity) {

    companion object : XdNaturalEntityType<XdPluginResource>("WidgetResource", TransientStoreContainer) {
        /**
         * Declares path plus scriptPackage as one composite index, so the pair serves as the key.
         */
        override val compositeIndices: List<List<KProperty1<XdPluginResource, *>>>
            get() = listOf(listOf(XdPluginResource::path, XdPluginResource::scriptPackage))

        /**
         * Searches only this plugin's resources, so equal paths in different plugins never match;
         * returns null when nothing matches.
         */
        fun find(scriptPackage: XdPlugin, path: String): XdPluginResource? =
                scriptPackage.resources.filter { it.path eq path }.firstOrNull()

        /**
         * Uses the same plugin-and-path query as find, and runs init only for a new entity.
         */
        fun findOrNew(scriptPackage: XdPlugin, inputStream: InputStream, path: String): XdPluginResource =
                findOrNew(scriptPackage.resources.filter { it.path eq path }) {
                    init(scriptPackage, inputStream, path)
                }

        /**
         * Creates a resource without any lookup.
         */
        fun new(scriptPackage: XdPlugin, inputStream: InputStream, path: String): XdPluginResource =
                new { init(scriptPackage, inputStream, path) }

        private fun XdPluginResource.init(scriptPackage: XdPlugin, inputStream: InputStream, path: String) {
            this.scriptPackage = scriptPackage
            this.path = path
            this.content = inputStream
            // File name is the last path segment, for either separator style
            this.nameAndExtension = this.path.substringAfterLast("/").substringAfterLast("\\")
        }
    }

    var path by xdRequiredStringProp()
    var scriptPackage: XdPlugin by xdParent(XdPlugin::resources)
}
