/*
 * Builds, only when invoked, a message naming a Kotlin API property and the entity type it belongs
 * to.
 */
package jetbrains.youtrack.scripts.ydata

import kotlin.reflect.KProperty

internal class AdditionalMembersProvidersKotlinMembersPropertiesPerClassClosure3x1(private val property: KProperty<*>,
                                                                                  private val entityType: String) : () -> Any? {
    override fun invoke(): Any? = "API property ${property.name} belongs to $entityType"
}
