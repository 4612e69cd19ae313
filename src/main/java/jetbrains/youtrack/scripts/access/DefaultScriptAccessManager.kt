package jetbrains.youtrack.scripts.access

import jetbrains.exodus.entitystore.Entity
import org.springframework.stereotype.Component

/**
 * Default implementation of [ScriptAccessManager]
 * allows any operation
 */
@Component
class DefaultScriptAccessManager : ScriptAccessManager {

    /**
     * Never secures anything, so scripts can reach every entity.
     */
    override fun isSecured(entity: Entity, targetName: String?): Boolean = false
}
