/*
 * Builds, when invoked, a message naming the Kotlin class being described.
 */
package jetbrains.youtrack.scripts.ydata

import kotlin.reflect.KClass

internal class AdditionalMembersProvidersToYTypeClosure(private val kc: KClass<*>) : () -> Any? {
    override fun invoke(): Any? = "Describing type ${kc.qualifiedName}"
}
