/*
 * Jackson model of one node in a JSON-Schema-like settings tree, where objects nest through
 * properties and arrays through items.
 */
package jetbrains.youtrack.scripts.attributes.json

import com.fasterxml.jackson.annotation.JsonProperty

class SettingsSchemaNode {
  var type: SchemaNodeType? = null
  var format: String? = null
  @JsonProperty(value = "x-entity")
  var entity: String? = null
  @JsonProperty(value = "x-scope")
  var scope: SchemaNodeScope? = null
  var properties: Map<String, SettingsSchemaNode>? = null
  var items: SettingsSchemaNode? = null
  /**
   * Starts empty rather than null when the JSON omits it.
   */
  var required: MutableList<String> = mutableListOf()

  companion object {
    const val SECRET_FORMAT = "secret"
  }
}
