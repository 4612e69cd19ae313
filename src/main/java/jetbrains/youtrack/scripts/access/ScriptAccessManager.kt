package jetbrains.youtrack.scripts.access

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import kotlinx.dnq.XdEntity

/**
 * Provides access control for entities acted by scripts
 *
 * [ScriptAccessManager] responds to questions
 * whether access to entity by script is allowed
 *
 */
interface ScriptAccessManager {

    /**
     * Tells if entity is secured from access in scripting context
     *
     * returns true if protected
     */
    fun isSecured(entity: Entity, targetName: String? = null): Boolean
}

/**
 * Null outside a scripting context, which turns off every check below.
 */
private fun getScriptAccessManager() = scriptingContextHolder.getOrNull()?.scriptAccessManager

fun Entity.checkIfSecured() {
    // The localized message names the entity id and type.
    if (isSecuredEntity) throw IllegalAccessException(
        LocalizationObject(
            "EntityWrapper.Entity_{0}_of_type_{1}_is_not_accessible",
            id,
            type
        ).localizedMessage
    )
}

val Any?.isSecuredEntity: Boolean get() {
    val accessManager = getScriptAccessManager() ?: return false
    // XdEntity wrappers are checked through their underlying entity. Other values are never
    // secured.
    return when (this) {
        is Entity -> accessManager.isSecured(this)
        is XdEntity -> accessManager.isSecured(entity)
        else -> false
    }
}

fun Iterable<Entity>.skipSecured(): Iterable<Entity> {
    // Without an access manager the same iterable is returned unfiltered.
    val accessManager = getScriptAccessManager() ?: return this
    return filter { !accessManager.isSecured(it) }
}
