/*
 * Property provider that reports cardinality 0..N, that is, any number of values.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.youtrack.scripts.meta.YCardinality

class MultiFieldProvider : BasePropertyProvider() {
    override val cardinality: YCardinality get() {
        return YCardinality.get_0_N()
    }
}
