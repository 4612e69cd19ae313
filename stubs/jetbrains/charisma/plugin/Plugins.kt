// Stand-in for the host's plugin points (charisma.plugin): resources that modules hang under the host's entities
// (`<entity>/<path>`), the root resource of entities that carries them, and the handlers the host calls when issues are
// copied and when entities holding plugged data are merged.
package jetbrains.charisma.plugin

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.GapContext
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/** A sub-resource a module hangs under every entity of the class T, at `<entity>/<path>`. */
interface PluginResource<T> {
    val path: String

    operator fun invoke(item: T): Any
}

/** The root resource of the entities of a type, whose elements carry the plugin resources. */
open class PluggableResource<T : DatabaseEntity>(
    storeProvider: Any?,
    entityType: XdEntityType<*>,
    securityFilter: (Any?) -> Boolean = defaultSecurityFilter
) : XodusRootEntitySequenceResource<T, T>(storeProvider, entityType, securityFilter)

/** The plugin resources of the application (PluginResource beans of the Spring context). */
object PluginResources {
    /** The resource of the plugin registered under [path] for the element's class, or null. */
    @Suppress("UNCHECKED_CAST")
    fun find(element: Any, path: String): Any? {
        val context = GapContext.applicationContext ?: runCatching { ServiceLocator.applicationContext }.getOrNull() ?: return null
        val plugins = context.getBeansOfType(PluginResource::class.java).values
        val plugin = plugins.firstOrNull { it.path == path && itemClassOf(it.javaClass)?.isInstance(element) == true } ?: return null
        return (plugin as PluginResource<Any>).invoke(element)
    }

    private fun itemClassOf(type: Class<*>): Class<*>? {
        var current: Class<*>? = type
        while (current != null) {
            (current.genericInterfaces.asList() + listOfNotNull<Type>(current.genericSuperclass)).forEach { generic ->
                if (generic is ParameterizedType && generic.rawType == PluginResource::class.java) {
                    return (generic.actualTypeArguments[0] as? Class<*>) ?: ((generic.actualTypeArguments[0] as? ParameterizedType)?.rawType as? Class<*>)
                }
            }
            current = current.superclass
        }
        return null
    }
}

/** Called when an issue is copied, to copy what the module keeps for it. */
interface IssueCopyHandler {
    fun handle(from: XdIssue, to: XdIssue)
}

/** Merges the plugged data of an entity into another one (when the host merges them). */
interface PluggedDataMergeHandler {
    fun merge(from: XdEntity, to: XdEntity)
}

/** The module's merge handler (bean "pluggedDataMergeHandler"). */
val pluggedDataMergeHandler: PluggedDataMergeHandler
    get() = ServiceLocator.getBean("pluggedDataMergeHandler") as PluggedDataMergeHandler

@JvmName("pluggedDataMergeHandlerBean")
fun getPluggedDataMergeHandler(): PluggedDataMergeHandler = pluggedDataMergeHandler
