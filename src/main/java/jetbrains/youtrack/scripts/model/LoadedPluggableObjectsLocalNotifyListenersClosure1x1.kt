/*
 * Returns a fixed text prefix for an exception raised while notifying a listener.
 */
package jetbrains.youtrack.scripts.model

internal object LoadedPluggableObjectsLocalNotifyListenersClosure1x1 : Function0<Any?> {
    override fun invoke(): Any? = "Exception while notifying listener: "
}
