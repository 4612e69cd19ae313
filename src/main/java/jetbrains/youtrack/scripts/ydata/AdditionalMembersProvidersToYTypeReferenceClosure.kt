/*
 * Builds, when invoked, a message about a type reference to a Kotlin type and whether it is
 * multi-valued.
 */
package jetbrains.youtrack.scripts.ydata

import kotlin.reflect.KType

internal class AdditionalMembersProvidersToYTypeReferenceClosure(private val type: KType,
                                                                 private val isMulti: Boolean) : () -> Any? {
    override fun invoke(): Any? = "Building type reference to $type, multi-valued: $isMulti"
}
