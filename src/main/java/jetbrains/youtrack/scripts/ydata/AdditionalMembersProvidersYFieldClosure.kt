/*
 * Builds, when invoked, a message pairing a Kotlin property with its scripting field name and the
 * name it is stored under.
 */
package jetbrains.youtrack.scripts.ydata

import kotlin.reflect.KProperty

internal class AdditionalMembersProvidersYFieldClosure(private val property: KProperty<*>,
                                                       private val name: String,
                                                       private val dbName: String) : () -> Any? {
    override fun invoke(): Any? = "Describing property ${property.name} as field $name (stored as $dbName)"
}
