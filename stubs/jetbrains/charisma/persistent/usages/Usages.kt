// Stand-in for the host server's entity usages helpers (jetbrains.charisma.persistent.usages.localId): the local id of an
// entity (unique within its type).
package jetbrains.charisma.persistent.usages

import kotlinx.dnq.XdEntity

val XdEntity.localId: Long get() = entity.id.localId
