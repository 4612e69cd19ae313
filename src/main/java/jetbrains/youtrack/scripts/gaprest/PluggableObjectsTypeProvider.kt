/*
 * Lets each plugin kind claim entries: wrap calls doWrap only if matches accepts the entry. The
 * default matches needs the stored pluggable object's class to equal pluggableObjectModelClass
 * exactly, so subclasses and entries with no object fail.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.persistent.pluggableObject

import kotlin.reflect.KClass

interface PluggableObjectsTypeProvider {
    val pluggableObjectModelClass: KClass<out jetbrains.youtrack.scripts.model.PluggableObject>

    fun wrap(pluggableObject: XdPluginEntry): PluggableObject? {
        if (matches(pluggableObject)) {
            return doWrap(pluggableObject)
        }

        return null
    }

    fun doWrap(pluginEntry: XdPluginEntry): PluggableObject

    fun matches(pluginEntry: XdPluginEntry): Boolean {
        return pluggableObjectModelClass.java == pluginEntry.pluggableObject?.javaClass
    }
}
