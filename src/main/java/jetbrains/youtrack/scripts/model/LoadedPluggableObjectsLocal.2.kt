package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.spring.runtime.ServiceLocator

private val currentlyProcessedObjects = ThreadLocal.withInitial { mutableMapOf<XdPluginEntry, LoadedPluggableObjectsLocal.LoadedObjectContainer>() }

/**
 * Returns loaded object containing processed script.
 * Clears it's container from currently processed objects
 *
 * @see [currentlyProcessedObjects]
 * @return ready container of the script together with its dependencies
 */
internal fun popObjectFromTransaction(script: XdPluginEntry): LoadedPluggableObjectsLocal.ReadyObjectContainer {
    return currentlyProcessedObjects.get().run {
        remove(script)?.let {
            getLoadedPluggableObjectsLocal().ReadyObjectContainer(it.pluggableObject, it.pluggableObject.xdPluginEntry.updated).apply {
                dependsOn.addAll(it.dependsOn)
            }
        }
    } ?: error("Object ${script.fullName} is not being processed in the current transaction")
}

/**
 * Destroys container for currently processed objects
 *
 * @see [currentlyProcessedObjects]
 */
fun clearObjectsAssociatedWithTransaction() {
    currentlyProcessedObjects.remove()
}

fun getLoadedPluggableObjectsLocal(): LoadedPluggableObjectsLocal =
        ServiceLocator.getBean("loadedPluggableObjectsLocal") as LoadedPluggableObjectsLocal
