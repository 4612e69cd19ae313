/*
 * A function reference that calls a listener's removedObject with a pluggable object.
 */
package jetbrains.youtrack.scripts.model

internal val LoadedPluggableObjectsLocalLazyObjectContainerDestroyClosure: (ScriptingObjectListener, PluggableObject) -> Unit = ScriptingObjectListener::removedObject
