/*
 * Builds, only when invoked, a message naming a Kotlin API method and the entity type it belongs
 * to.
 */
package jetbrains.youtrack.scripts.ydata

import kotlin.reflect.KFunction

internal class AdditionalMembersProvidersKotlinMembersMethodsPerClassClosure1x1(private val method: KFunction<*>,
                                                                               private val entityType: String) : () -> Any? {
    override fun invoke(): Any? = "API method ${method.name} belongs to $entityType"
}
