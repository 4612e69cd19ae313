/*
 * Defines a persistent enum entity type, stored as "PackageLanguage", with values JS and KT and a
 * case-insensitive name lookup.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdPackageLanguage(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdPackageLanguage>("PackageLanguage", LegacyStoreContainer) {
        val JS by enumField { }
        val KT by enumField { }

        /**
         * Uppercases the input first, so "kt" yields KT; any other name returns null instead of
         * throwing.
         */
        fun fromString(name: String): XdPackageLanguage? = when (name.toUpperCase()) {
            "JS" -> JS
            "KT" -> KT
            else -> null
        }
    }
}
