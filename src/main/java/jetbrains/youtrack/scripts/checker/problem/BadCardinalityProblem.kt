/*
 * Reports that a required field's single-value or multi-value cardinality does not match what the
 * script expects. It builds a key and a localized message from the expected requirement alone.
 */
package jetbrains.youtrack.scripts.checker.problem

import jetbrains.youtrack.api.scripts.wrappers.TypedValueResolver
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.requirement.FieldRequirement

class BadCardinalityProblem(
        expectedFieldRequirement: FieldRequirement,
        actualValueResolver: TypedValueResolver
) : TypeProblem(expectedFieldRequirement, actualValueResolver) {
  /**
   * The key includes the expected multiplicity, so a field Assignee required as multi-value gives
   * "cardinality_Assignee_true".
   */
  override val problemKey: String
    get() = "cardinality_" + expectedFieldRequirement.name + "_" + expectedFieldRequirement.type.multiple

  override val message: String
    get() {
      // Picks the localized word for the expected cardinality, which becomes the second argument
      // of the outer message.
      val messageId = if (expectedFieldRequirement.type.multiple) "BadCardinalityProblem.multi-value" else
        "BadCardinalityProblem.single-value"
      val expectedFieldType = localizer.localizedMsg(messageId)
      return localizer.localizedMsg("BadCardinalityProblem.Field_{0}_should_be_{expected_type}",
          expectedFieldRequirement.name,
          expectedFieldType)
    }
}
