/*
 * Ties the HttpInvocationHandlers model class to HttpHandlerPluggableObject. Plugin entries of
 * that kind are then wrapped as HTTP handler REST entities over the same stored entity.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.http.HttpInvocationHandlers

import org.springframework.stereotype.Component

import kotlin.reflect.KClass

@Component
class HttpHandlerTypeProvider : PluggableObjectsTypeProvider {
    override val pluggableObjectModelClass: KClass<HttpInvocationHandlers> = HttpInvocationHandlers::class

    override fun doWrap(pluginEntry: XdPluginEntry): HttpHandlerPluggableObject {
        return XodusDatabase.wrap(HttpHandlerPluggableObject::class.java, pluginEntry.entity)
    }
}
