/*
 * Jackson-bound property description holding a nullable type string and a multi flag that defaults
 * to false.
 */
package jetbrains.youtrack.scripts.attributes.json

import com.fasterxml.jackson.annotation.JsonProperty

class EntityExtensionProperty {
  @JsonProperty
  var type: String? = null
    private set
  @JsonProperty
  var multi: Boolean = false
}
