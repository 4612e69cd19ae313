/*
 * Contract for turning a string reference into a value of type T.
 */
package jetbrains.youtrack.scripts.wrappers

interface EnumReferenceResolver<T> {
    val typeName: String
    fun resolve(enumReference: String?): T?
}
