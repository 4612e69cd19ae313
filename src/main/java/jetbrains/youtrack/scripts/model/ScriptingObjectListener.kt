/*
 * Callback pair told when a pluggable object is added or removed.
 */
package jetbrains.youtrack.scripts.model

interface ScriptingObjectListener{
    fun addedObject(pluggableObject: PluggableObject)
    fun removedObject(pluggableObject: PluggableObject)
}
