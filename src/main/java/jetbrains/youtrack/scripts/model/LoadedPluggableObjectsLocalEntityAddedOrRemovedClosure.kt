/*
 * Tests whether any requirement in a container has exactly the same name as the storage entity
 * type of the given entity.
 */
package jetbrains.youtrack.scripts.model

import kotlinx.dnq.XdEntity

internal class LoadedPluggableObjectsLocalEntityAddedOrRemovedClosure(val entity: XdEntity) : Function1<RequirementsContainer, Boolean> {
    override fun invoke(requirementsContainer: RequirementsContainer): Boolean {
        return requirementsContainer.requirements.any { requirement -> requirement.name == entity.entity.type }
    }

}
