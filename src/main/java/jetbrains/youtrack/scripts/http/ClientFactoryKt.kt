/*
 * Holds the HTTP method names recognised as request types.
 */
@file:JvmName("ClientFactoryKt")

package jetbrains.youtrack.scripts.http

val REQUEST_TYPES = setOf("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "CONNECT", "OPTIONS", "TRACE")
