/*
 * Base problem provider whose entityType key comes from the given XdEntityType.
 */
package jetbrains.youtrack.scripts.checker

import kotlinx.dnq.XdEntityType

abstract class NoSuchEntityProblemProvider(type: XdEntityType<*>) : NoSuchValueProblemProvider {
    override val entityType = type.entityType
}
