package jetbrains.youtrack.scripts.loader

import com.fasterxml.jackson.annotation.JsonProperty

@Deprecated("Use 'visual' property of PackageManifest instead")
class YouTrackAttributes {
    @JsonProperty
    var visual: Boolean? = null
}
