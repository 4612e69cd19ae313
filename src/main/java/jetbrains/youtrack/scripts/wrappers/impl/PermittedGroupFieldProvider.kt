/*
 * Property provider with cardinality 0..1 (at most one value) whose fields, taken from the base
 * provider, are each flagged isIgnoreInVisual on every read.
 */
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.youtrack.scripts.meta.YCardinality
import jetbrains.youtrack.scripts.meta.YField

class PermittedGroupFieldProvider : BasePropertyProvider() {
    override val cardinality: YCardinality get() {
        return YCardinality.get_0_1()
    }

    override val properties: List<YField> get() {
        val properties = super.properties
        for (yField in properties)
            yField.isIgnoreInVisual = true
        return properties
    }
}
