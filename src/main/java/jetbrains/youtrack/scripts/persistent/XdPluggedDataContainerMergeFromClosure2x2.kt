/*
 * Builds, only when invoked, text saying one reference will be removed because another already
 * exists, naming both by id and visible id.
 */
package jetbrains.youtrack.scripts.persistent

internal class XdPluggedDataContainerMergeFromClosure2x2(private val reference: XdExternalReference,
                                                         private val existingReference: XdExternalReference) : () -> String {
        override fun invoke() = "Reference ${reference.id}/${reference.visibleId} will be removed as another " +
                "(${existingReference.id}/${existingReference.visibleId}) already exists"
}
