/*
 * Declares an exception type that carries only a message and no cause.
 */
package jetbrains.youtrack.scripts.model

class PluggableObjectNotLoadedException(msg: String) : Exception(msg)
