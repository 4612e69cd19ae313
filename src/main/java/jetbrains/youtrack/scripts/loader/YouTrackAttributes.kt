package jetbrains.youtrack.scripts.loader

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@Deprecated("Use 'visual' property of PackageManifest instead")
class YouTrackAttributes {
    /**
     * Null keeps an absent flag distinct from an explicit false.
     */
    @JsonProperty
    var visual: Boolean? = null

    // the flags of the legacy package.json workflows (PackageInfo); written only when set
    @field:JsonProperty @field:JsonInclude(JsonInclude.Include.NON_DEFAULT)
    var autoAttached: Boolean = false
    @field:JsonProperty @field:JsonInclude(JsonInclude.Include.NON_DEFAULT)
    var readOnly: Boolean = false
}
