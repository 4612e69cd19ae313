// Stand-ins for the Xodus DNQ constraint exceptions raised when a session is flushed.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

open class DataIntegrityViolationException(message: String, val entity: Entity? = null) : RuntimeException(message) {
    open val entityId: EntityId? get() = entity?.id

    /** The entity (and the field, when known) that broke the constraint. */
    val entityFieldHandler: EntityFieldHandler? get() = entityId?.let { EntityFieldHandler(it, null) }
}

class EntityFieldHandler(val entityId: EntityId, val fieldName: String?)

class ConstraintsValidationException(val causes: Set<DataIntegrityViolationException>) :
    RuntimeException(causes.joinToString("; ") { it.message ?: it.javaClass.simpleName }) {
    constructor(cause: DataIntegrityViolationException) : this(setOf(cause))
}

open class UserConstraintValidationException(message: String, entity: Entity? = null) :
    DataIntegrityViolationException(message, entity)

class EntityRemovedException(val entity: Entity) : RuntimeException("Entity ${entity.type}[${entity.id}] is removed")
