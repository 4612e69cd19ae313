/*
 * Jackson-bound entry pairing a nullable entity type with a string-keyed map of properties.
 */
package jetbrains.youtrack.scripts.attributes.json

import com.fasterxml.jackson.annotation.JsonProperty

class EntityExtension {
  @JsonProperty
  var entityType: String? = null
  @JsonProperty
  var properties: Map<String, EntityExtensionProperty> = mapOf()
}
