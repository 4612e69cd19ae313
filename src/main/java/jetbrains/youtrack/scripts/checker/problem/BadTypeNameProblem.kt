/*
 * Reports a field whose actual type name differs from the type a script requires. The message
 * names both types, while the key uses only the expected one.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.api.scripts.wrappers.TypedValueResolver
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.requirement.FieldRequirement

class BadTypeNameProblem(expectedFieldRequirement: FieldRequirement, actualValueResolver: TypedValueResolver) : TypeProblem(expectedFieldRequirement, actualValueResolver) {
  /**
   * Built from the expected side only, so a field State expected as type state gives
   * "type_name_State_state" whatever the actual type is.
   */
  override val problemKey: String
    get() = "type_name_" + expectedFieldRequirement.name + "_" + expectedFieldRequirement.type.name

  override val message: String
    get() {
      val fieldName = expectedFieldRequirement.name
      val expectedType = expectedFieldRequirement.type.name
      // The actual type comes from the resolver rather than the requirement, so the message can
      // show the mismatch.
      val actualType = actualValueResolver.typeName
      return localizer.localizedMsg("BadTypeNameProblem.Field_{0}_should_have_type_{1}_but_the_actual_field_type_is_{2}",
          fieldName,
          expectedType,
          actualType)
    }
}
