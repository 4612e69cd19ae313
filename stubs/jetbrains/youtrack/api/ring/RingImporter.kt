// Stand-in for the host server's Hub ("ring") synchronization API (jetbrains.youtrack.api.ring). There is no Hub here:
// the importer gives back the entity it is asked to export (nothing to synchronize), and the Hub id of a project is its
// own entity id.
package jetbrains.youtrack.api.ring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject

open class RingImporter {
    /** Exports a role to the Hub and gives back the local role that stands for it. */
    open fun importRole(role: Entity): Entity = role

    class ExportFailedException(val hubErrorMessage: String?) : RuntimeException(hubErrorMessage)
}

class RingDataStore {
    fun getProjectRingId(project: XdProject): String = project.xdId
}

val ringDataStore = RingDataStore()
