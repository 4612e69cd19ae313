/*
 * Member names that FieldRequirementVisitor reads itself, so they never become context keys.
 */
package jetbrains.youtrack.scripts.visitors

val predefinedKeys = setOf("type", "name", "multi")
