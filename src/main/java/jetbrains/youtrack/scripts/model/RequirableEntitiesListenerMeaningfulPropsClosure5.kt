/*
 * Implements by hand a mutable property reference that reads and writes the name of a receiver
 * cast to XdSavedQuery.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.persistent.XdSavedQuery
import kotlin.jvm.internal.MutablePropertyReference1Impl

// Reference to the XdSavedQuery.name property
internal object RequirableEntitiesListenerMeaningfulPropsClosure5 : MutablePropertyReference1Impl(
        XdSavedQuery::class.java, "name", "getName()Ljava/lang/String;", 0
) {
    override fun get(receiver: Any?): Any? = (receiver as XdSavedQuery).name

    /**
     * A receiver that is not an XdSavedQuery, or a value that is not a String, fails with
     * ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdSavedQuery).name = value as String
    }
}
