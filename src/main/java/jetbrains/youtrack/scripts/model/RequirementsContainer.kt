/*
 * Gives requirement holders a requirements list and a way to resolve requirement values again when
 * entities of a required type are removed.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.dnq.getTransientChangesMultiplexer
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.wrappers.valueResolveUtil

interface RequirementsContainer {

    var requirements:  List<TypeRequirement>

    fun addRequirements(requirements: Iterable<TypeRequirement>?) = apply {
        requirements?.let {
            // The cast fails with ClassCastException if requirements holds a read-only list. A
            // null argument leaves the list unchanged, and apply returns the container for
            // chaining.
            this.requirements as MutableList<TypeRequirement> += it
        }
    }

    /**
     * Adds a listener for every named requirement other than "Issue"; when an entity of that type is removed,
     * the requirement values are resolved again
     */
    fun startListenGlobalRequirements() {
        requirements.forEach { requirement ->
            requirement.name?.takeIf { it != "Issue" }?.let { requirementName ->
                val valueResolver = valueResolveUtil.getEntityValueResolver(null, requirementName, requirement.multiple)
                // The resolver is built once per requirement and shared by its listener. Calling
                // this method twice registers every listener twice.
                getTransientChangesMultiplexer().addListener(requirementName, object : IEntityListener<Entity> {
                    // Only removal reacts; every other callback does nothing.
                    override fun addedSync(added: Entity) {}
                    override fun addedSyncBeforeConstraints(added: Entity) {}
                    override fun removedSyncBeforeConstraints(removed: Entity) {}
                    override fun updatedSyncBeforeConstraints(old: Entity, current: Entity) {}
                    override fun updatedSync(old: Entity, current: Entity) {}

                    override fun removedSync(removed: Entity) {
                        requirement.values?.forEach { requirementValue -> valueResolver.resolveEnumReference(requirementValue) }
                    }
                })
            }
        }
    }
}
