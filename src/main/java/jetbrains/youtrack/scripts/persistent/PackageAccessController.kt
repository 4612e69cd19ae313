/*
 * Declares a check that returns an optional message string for a given plugin package, user and
 * operation.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation

interface PackageAccessController {
    fun getAccessMessage(pkg: XdPlugin, user: XdUser, operation: Operation): String?
}
