/*
 * Jackson maps the JSON entityTypeExtensions array onto extensions, which stays empty when absent.
 */
package jetbrains.youtrack.scripts.attributes.json

import com.fasterxml.jackson.annotation.JsonProperty

class EntitiesJson {
  @JsonProperty("entityTypeExtensions")
  var extensions: List<EntityExtension> = listOf()
}
