/*
 * Lazily produces a container's pluggable object. It loads the script through the loaded pluggable
 * objects and merges the loaded dependencies into the container. It then marks the container as
 * loaded and notifies listeners that the object was added.
 */
package jetbrains.youtrack.scripts.model

internal class LoadedPluggableObjectsLocalLazyObjectContainerPluggableObjectClosure2(private val container: LoadedPluggableObjectsLocal.LazyObjectContainer, private val local: LoadedPluggableObjectsLocal) : Function0<PluggableObject> {
    override fun invoke(): PluggableObject {
        val script = container.script
        val pluggableObject: PluggableObject = try {
            val loadedContainer = local.loadedPluggableObjects.loadObject(script, false)
            // addAll keeps the dependencies already in the container and adds the loaded ones.
            container.dependsOn.addAll(loadedContainer.dependsOn)
            loadedContainer.pluggableObject
        } catch (e: Exception) {
            // the first failures are rethrown; after that an erroneous placeholder is kept
            if (container.initErrorsCount++ < 5) throw e
            ErroneousObject(e, container.fqName)
        }
        // This also runs on the placeholder path, so listeners are told about an ErroneousObject
        // too.
        container.objectLoaded = container
        local.notifyListeners(pluggableObject, ScriptingObjectListener::addedObject)
        return pluggableObject
    }

}
