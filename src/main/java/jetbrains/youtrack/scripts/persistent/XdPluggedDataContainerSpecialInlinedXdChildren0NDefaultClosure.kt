/*
 * Factory that, on each call, creates a new parent-to-many-children link from a data container to
 * its plugged attributes, using the given opposite property and database property names.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.reflect.KProperty1
import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.util.entityType

class XdPluggedDataContainerSpecialInlinedXdChildren0NDefaultClosure(private val oppositeLink: KProperty1<XdPluggedAttribute<*>, XdPluggedDataContainer?>,
                                                                     private val dbPropertyName: String?,
                                                                     private val dbOppositePropertyName: String?) : () -> XdParentToManyChildrenLink<XdPluggedDataContainer, XdPluggedAttribute<*>> {
    /**
     * The child entity type is resolved from the XdPluggedAttribute class, and the property names,
     * null or not, are passed on unchanged.
     */
    override fun invoke() = XdParentToManyChildrenLink<XdPluggedDataContainer, XdPluggedAttribute<*>>(
            XdPluggedAttribute::class.entityType, oppositeLink, dbPropertyName, dbOppositePropertyName, false)
}
