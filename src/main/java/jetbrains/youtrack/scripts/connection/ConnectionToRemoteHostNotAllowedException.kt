/*
 * Unchecked exception thrown when a resolved remote host is refused.
 */
package jetbrains.youtrack.scripts.connection

open class ConnectionToRemoteHostNotAllowedException(message: String) : RuntimeException(message) {
}
