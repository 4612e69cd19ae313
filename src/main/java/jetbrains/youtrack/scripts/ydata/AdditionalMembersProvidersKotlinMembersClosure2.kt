/*
 * Returns a fixed message for the end of collecting Kotlin-declared API members.
 */
package jetbrains.youtrack.scripts.ydata

internal object AdditionalMembersProvidersKotlinMembersClosure2 : () -> Any? {
    override fun invoke(): Any? = "Scripting API members declared in Kotlin are collected"
}
