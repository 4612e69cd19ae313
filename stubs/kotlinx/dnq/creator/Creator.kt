// Stand-in for Xodus DNQ's find-or-create helpers (the maker's library).
package kotlinx.dnq.creator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdSearchingNode
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/** The first entity of the query, or a new one (set up by [init]) when there is none. */
fun <T : XdEntity> XdEntityType<T>.findOrNew(query: XdQuery<T>, init: T.() -> Unit = {}): T = query.firstOrNull() ?: new(init)

fun <T : XdEntity> XdEntityType<T>.findOrNew(clause: FilteringContext.(T) -> XdSearchingNode, init: T.() -> Unit): T =
    findOrNew(filter(clause), init)

/** The first entity whose fields have the values that [init] sets, or a new one set up by [init]. */
fun <T : XdEntity> XdEntityType<T>.findOrNew(init: T.() -> Unit): T {
    // [init] runs once on a throwaway entity to learn which fields it sets
    val probe = wrap(entityStore.session.newEntity(entityType))
    probe.init()
    val properties = probe.entity.propertyNames.associateWith { probe.entity.getProperty(it) }
    val links = probe.entity.linkNames.associateWith { probe.entity.getLinks(it).toSet() }
    XdModel.deleteEntity(probe.entity)
    return all().asSequence().firstOrNull { candidate ->
        properties.all { (name, value) -> candidate.entity.getProperty(name) == value } &&
            links.all { (name, targets) -> candidate.entity.getLinks(name).toSet() == targets }
    } ?: new(init)
}
