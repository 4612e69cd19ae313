/*
 * Data class pairing a property name with a nullable EmptyValue, compared by both fields.
 */
package jetbrains.youtrack.scripts.persistent

data class EmptyProperty(val property: String, val emptyValue: EmptyValue?) {
}
