// Stand-in for the Xodus persistent entity id: "typeId-localId".
package jetbrains.exodus.entitystore

data class PersistentEntityId(private val entityTypeId: Int, private val entityLocalId: Long) : EntityId {
    override fun getTypeId() = entityTypeId

    override fun getLocalId() = entityLocalId

    override fun compareTo(other: EntityId): Int =
        compareValuesBy(this, other, { it.typeId }, { it.localId })

    override fun toString() = "$entityTypeId-$entityLocalId"

    companion object {
        fun toEntityId(representation: String): PersistentEntityId {
            val parts = representation.split('-')
            require(parts.size == 2) { "Invalid entity id: $representation" }
            return PersistentEntityId(parts[0].toInt(), parts[1].toLong())
        }
    }
}
