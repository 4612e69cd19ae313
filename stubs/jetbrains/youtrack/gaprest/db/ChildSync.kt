// Stand-in for the host REST framework's (gaprest) update of a children link from a request: children given with an id
// are updated, children without one are created, the children not given are removed.
package jetbrains.youtrack.gaprest.db

import javax.ws.rs.NotFoundException
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Entity as ResourceEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

object ChildSync {
    fun sync(owner: Any, names: List<String>, childClass: Class<*>, children: Collection<Any>) {
        owner as DatabaseEntity
        val existing = XdAccess.linked(owner, names, childClass, parent = false)
            .map { XodusDatabase.wrap(childClass, it) as DatabaseEntity }
        val kept = HashSet<Entity>()
        children.forEach { child ->
            child as DatabaseEntity
            if (!child.isDetached) {
                kept += child.entity
                return@forEach
            }
            val target = if (child.id.isNotEmpty()) {
                existing.firstOrNull { it.id == child.id }
                    ?: throw NotFoundException("${childClass.simpleName} not found by id ${child.id}")
            } else {
                XodusDatabase.wrap(childClass, XdAccess.newChild(owner, names, childClass)) as DatabaseEntity
            }
            (target as ResourceEntity).updateFrom(child)
            kept += target.entity
        }
        existing.filter { it.entity !in kept }.forEach { it.entity.toXd<XdEntity>().delete() }
    }
}
