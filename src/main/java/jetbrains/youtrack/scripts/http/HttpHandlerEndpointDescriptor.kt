/*
 * Holds one parsed HTTP endpoint of a script: its handle action, path, method, invocation scope
 * and required permissions.
 */
package jetbrains.youtrack.scripts.http

import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.scripts.model.Action

data class HttpHandlerEndpointDescriptor(
  val action: Action,
  val path: String,
  val method: String,
  val scope: HttpPluginInvocationScope,
  val permissions: Set<Permission>
)
