/*
 * Holds a widget's default height and width as optional strings with units, serialised through
 * Jackson and built from a stored widget.
 */
package jetbrains.youtrack.scripts.loader

import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.youtrack.core.app.XdWidget

class DefaultDimensions {
    @JsonProperty
    var height: String? = null
    @JsonProperty
    var width: String? = null

    /**
     * Returns true when each non-null dimension ends with one of the given units, and null
     * dimensions pass. For example, height "300px" with a null width gives true for ("px", "%").
     * Called with no units, it returns false unless both dimensions are null.
     */
    fun checkUnitIs(vararg units: String): Boolean {
        height?.let {
            if (units.none { unit -> it.endsWith(unit) }) {
                return false
            }
        }
        width?.let {
            if (units.none { unit -> it.endsWith(unit) }) {
                return false
            }
        }
        return true
    }

    companion object {
        /**
         * Returns null rather than an empty object when the widget has neither a default height
         * nor a default width.
         */
        fun fromWidget(persistentWidget: XdWidget): DefaultDimensions? {
            if (persistentWidget.defaultHeight == null && persistentWidget.defaultWidth == null) {
                return null
            }
            val dimensions = DefaultDimensions()
            dimensions.height = persistentWidget.defaultHeight
            dimensions.width = persistentWidget.defaultWidth
            return dimensions
        }
    }
}
