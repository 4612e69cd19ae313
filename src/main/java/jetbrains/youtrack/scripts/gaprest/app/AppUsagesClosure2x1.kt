/*
 * Lists an app's project configurations by reading them from that app's stored entity.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.scripts.persistent.projectConfigurations

class AppUsagesClosure2x1(
        source: App, name: String?,
        oppositeName: String?,
        type: Class<out ProjectAppConfiguration>?,
        private val app: App
) : ChildDatabaseEntities<App, ProjectAppConfiguration>(source, name, oppositeName, type) {

    /**
     * Reads from app, not from source, and fetches the iterable again on every call.
     */
    override fun getIterable(): Iterable<Entity> = app.xdEntity.projectConfigurations.entityIterable
}
