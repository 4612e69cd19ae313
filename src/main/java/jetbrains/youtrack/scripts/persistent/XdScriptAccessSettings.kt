/*
 * Holds a single settings entity with one flag for sensitive project groups; the companion exposes
 * it as a singleton entity type named ScriptAccessSettings.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBooleanProp

class XdScriptAccessSettings(entity: Entity) : XdEntity(entity) {
    var sensitiveProjectGroupsEnabled by xdBooleanProp()

    companion object : XdSingletonEntityType<XdScriptAccessSettings>("ScriptAccessSettings", TransientStoreContainer) {
        // Runs when the singleton entity is first created, so the flag starts out false.
        override fun XdScriptAccessSettings.initSingleton() {
            sensitiveProjectGroupsEnabled = false
        }
    }
}
