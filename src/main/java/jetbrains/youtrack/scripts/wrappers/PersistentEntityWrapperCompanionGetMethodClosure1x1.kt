/*
 * Function object mapping a class to its Class.name string.
 */
package jetbrains.youtrack.scripts.wrappers

internal object PersistentEntityWrapperCompanionGetMethodClosure1x1 : (Class<*>) -> CharSequence {
    override fun invoke(clazz: Class<*>) = clazz.name
}
