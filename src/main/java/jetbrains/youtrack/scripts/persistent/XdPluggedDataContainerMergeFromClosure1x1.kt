/*
 * Builds, only when invoked, text naming an attribute reattached to the target container.
 */
package jetbrains.youtrack.scripts.persistent

internal class XdPluggedDataContainerMergeFromClosure1x1(private val attribute: XdPluggedAttribute<*>) : () -> String {
        override fun invoke() = "Reattaching attribute ${attribute.declaration.name} to target container"
}
