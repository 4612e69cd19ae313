package jetbrains.youtrack.scripts.wrappers

/**
 * Lazy view of source: each iterator() call starts a new TransformingIterator, so elements are
 * transformed only as they are read.
 */
class PersistentEntityWrapperCompanionTransformResultInlinedMapLazyClosure(private val source: Iterable<Any>, private val transformer: PersistentEntityWrapper.Companion) : Iterable<Any?> {
    override fun iterator() = TransformingIterator(source, transformer)
}
