// Stand-in for Xodus DNQ's link descriptions (the maker's library): delete policies and the parent/children links.
package kotlinx.dnq.link

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdLinkDelegate
import kotlinx.dnq.XdManyLinkDelegate
import kotlin.reflect.KProperty1

/** What happens to the other side of a link when an entity is removed. */
sealed class OnDeletePolicy {
    object FAIL : OnDeletePolicy()
    object CLEAR : OnDeletePolicy()
    object CASCADE : OnDeletePolicy()

    /** Fails, with the message made from the entities that still link to the removed one. */
    class FAIL_PER_TYPE(val message: (linkedEntities: List<Entity>, hasMore: Boolean) -> String) : OnDeletePolicy()
}

/** The children end of a parent/children link, owned by the parent. */
class XdParentToManyChildrenLink<R : XdEntity, T : XdEntity>(
    val oppositeEntityType: XdEntityType<T>,
    val oppositeField: KProperty1<T, R?>,
    val dbPropertyName: String?,
    val dbOppositePropertyName: String?,
    val required: Boolean
) {
    constructor(oppositeEntityType: XdEntityType<T>, oppositeField: KProperty1<T, R?>, dbPropertyName: String?, required: Boolean) :
        this(oppositeEntityType, oppositeField, dbPropertyName, null, required)

    fun <S : R> delegate() = XdManyLinkDelegate<R, T>({ oppositeEntityType }, dbPropertyName,
        if (required) AssociationEndCardinality._1_n else AssociationEndCardinality._0_n, AssociationEndType.ParentEnd,
        OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, { dbOppositePropertyName ?: oppositeField.name }, true)
}

/** The parent end of a parent/children link, owned by the child. */
class XdManyChildrenToParentLink<R : XdEntity, T : XdEntity>(
    val oppositeEntityType: XdEntityType<T>,
    val oppositeField: KProperty1<T, *>,
    val dbPropertyName: String?,
    val dbOppositePropertyName: String?
) {
    fun delegate() = XdLinkDelegate<R, T>({ oppositeEntityType }, dbPropertyName, AssociationEndCardinality._1,
        AssociationEndType.ChildEnd, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE,
        { dbOppositePropertyName ?: oppositeField.name }).also { it.multipleOpposite = true }
}
