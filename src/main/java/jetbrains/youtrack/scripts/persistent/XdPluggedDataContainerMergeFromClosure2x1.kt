/*
 * Builds, only when invoked, text naming a reference by id and visible id as reattached.
 */
package jetbrains.youtrack.scripts.persistent

internal class XdPluggedDataContainerMergeFromClosure2x1(private val reference: XdExternalReference) : () -> String {
        override fun invoke() = "Reattaching reference ${reference.id}/${reference.visibleId} to target container"
}
