/*
 * Pairs the two JavaScript empty values with their literal spellings.
 */
package jetbrains.youtrack.scripts.persistent

enum class EmptyValue(val value: String) {
    NULL("null"), UNDEFINED("undefined")
}
