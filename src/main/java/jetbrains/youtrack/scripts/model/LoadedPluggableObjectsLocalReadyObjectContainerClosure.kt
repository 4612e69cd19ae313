/*
 * A function reference that calls a listener's addedObject with a pluggable object.
 */
package jetbrains.youtrack.scripts.model

internal val LoadedPluggableObjectsLocalReadyObjectContainerClosure: (ScriptingObjectListener, PluggableObject) -> Unit = ScriptingObjectListener::addedObject
