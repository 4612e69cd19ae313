/*
 * Defines a mapper from one entity type to a property map, and toMap builds that map from the
 * given properties.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlin.reflect.KProperty1

import kotlinx.dnq.XdEntity

interface EntitySettingMapper {
    val entityType: String

    fun map(entity: XdEntity): Map<String, Any?>

    fun <T : DatabaseEntity> toMap(entity: T, vararg properties: KProperty1<T, Any?>): MutableMap<String, Any?> {
        val result = mutableMapOf<String, Any?>()

        entity.canAccess() // result is not used
        // Keys are the properties' Kotlin names, in the order the properties were passed.
        properties.forEach { property ->
            result[property.name] = property.get(entity)
        }

        return result
    }

    companion object {
        const val ID = "id"
    }
}
