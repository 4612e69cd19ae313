package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.youtrack.scripts.meta.YCardinality
import jetbrains.youtrack.scripts.meta.YField

class PermittedGroupFieldProvider : BasePropertyProvider() {
    override fun getCardinality(): YCardinality {
        return YCardinality.get_0_1()
    }

    override fun getProperties(): List<YField> {
        val properties = super.getProperties()
        for (yField in properties)
            yField.ignoreInVisual = true
        return properties
    }
}
