/*
 * Validates a settings JSON object against a draft-7 JSON Schema using the everit library and
 * returns each violation with its message and schema keyword.
 */
package jetbrains.youtrack.scripts.gaprest.app

import org.everit.json.schema.PrimitiveValidationStrategy
import org.everit.json.schema.ValidationException
import org.everit.json.schema.Validator
import org.everit.json.schema.loader.SchemaLoader
import org.json.JSONObject
import org.springframework.stereotype.Component

@Component
class SettingsValidator {
  private val validator = Validator.builder()
    .primitiveValidationStrategy(PrimitiveValidationStrategy.LENIENT)
    .build();

  fun validate(schemaJson: String, settings: String): List<ValidationError> {
    // The schema is parsed again on every call.
    val schema = SchemaLoader.builder()
      .draftV7Support()
      .schemaJson(JSONObject(schemaJson))
      .build()
      .load()
      .build()

    try {
      // Text that is not a JSON object fails here with a JSON parse error, which is not turned
      // into a ValidationError.
      validator.performValidation(schema, JSONObject(settings))
    } catch (e: ValidationException) {
      // With no nested causes, the violation is reported by the exception itself.
      return e.causingExceptions.ifEmpty { listOf(e) }.map { ValidationError(it) }
    }

    return emptyList()
  }

  data class ValidationError(val message: String, val reasonKey: String) {
    /**
     * The keyword becomes reasonKey, for example "required"; a null message becomes "Unknown
     * error".
     */
    constructor(e: ValidationException): this(e.message ?: "Unknown error", e.keyword);
  }
}
