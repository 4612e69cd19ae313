/*
 * YouTrack-specific flags read from package.json; both stay false when absent.
 */
package jetbrains.youtrack.scripts.packageJson

import com.fasterxml.jackson.annotation.JsonProperty

class YouTrackAttributes {
  @field:JsonProperty
  var autoAttached: Boolean = false
  @field:JsonProperty
  var readOnly: Boolean = false
}
