package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.youtrack.scripts.meta.YCardinality

class MultiFieldProvider : BasePropertyProvider() {
    override fun getCardinality(): YCardinality {
        return YCardinality.get_0_N()
    }
}
