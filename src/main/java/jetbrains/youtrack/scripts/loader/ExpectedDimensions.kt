/*
 * Holds a widget's expected height and width as optional integers, serialised through Jackson.
 */
package jetbrains.youtrack.scripts.loader

import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.youtrack.core.app.XdWidget

class ExpectedDimensions {
    @JsonProperty
    var height: Int? = null
    @JsonProperty
    var width: Int? = null

    companion object {
        /**
         * Returns null when both expected values are absent; if only one is set, the other stays
         * null.
         */
        fun fromWidget(persistentWidget: XdWidget): ExpectedDimensions? {
            if (persistentWidget.expectedHeight == null && persistentWidget.expectedWidth == null) {
                return null
            }
            val dimensions = ExpectedDimensions()
            dimensions.height = persistentWidget.expectedHeight
            dimensions.width = persistentWidget.expectedWidth
            return dimensions
        }
    }
}
