/*
 * Returns a fixed message for the start of collecting Kotlin-declared API members.
 */
package jetbrains.youtrack.scripts.ydata

internal object AdditionalMembersProvidersKotlinMembersClosure : () -> Any? {
    override fun invoke(): Any? = "Collecting scripting API members declared in Kotlin"
}
