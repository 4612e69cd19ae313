/*
 * Builds, when invoked, a message about a Kotlin function and the kind of method it becomes,
 * worded by MethodType.description().
 */
package jetbrains.youtrack.scripts.ydata

import jetbrains.youtrack.scripts.meta.MethodType
import kotlin.reflect.KFunction

internal class AdditionalMembersProvidersYMethodClosure(private val method: KFunction<*>,
                                                        private val methodType: MethodType) : () -> Any? {
    override fun invoke(): Any? = "Describing function ${method.name} as ${methodType.description()}"
}
