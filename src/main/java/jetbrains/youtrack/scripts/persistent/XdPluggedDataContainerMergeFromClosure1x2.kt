/*
 * Builds, only when invoked, text naming the attribute being merged.
 */
package jetbrains.youtrack.scripts.persistent

internal class XdPluggedDataContainerMergeFromClosure1x2(private val attribute: XdPluggedAttribute<*>) : () -> String {
        override fun invoke() = "Merging attribute ${attribute.declaration.name}"
}
