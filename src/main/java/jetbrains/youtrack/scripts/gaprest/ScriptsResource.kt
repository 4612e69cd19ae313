/*
 * Publishes scripts stored as plugin entries at admin/scripts through the generic Xodus-backed
 * root resource, which provides the request handling. Reading needs the application read
 * permission, and changes need the application update permission.
 */
package jetbrains.youtrack.scripts.gaprest

import javax.ws.rs.Path

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource

import kotlin.sequences.Sequence

import org.springframework.stereotype.Component

@Component
@Path("admin/scripts")
class ScriptsResource : XodusRootEntitySequenceResource<Script, DatabaseEntity>(gapStoreProvider, XdPluginEntry) {

  override fun assertAccess() = assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))

  override fun assertUpdateAccess() = assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))

  override fun getAll(): Sequence<DatabaseEntity> {
    // Drops each entry whose showInScriptList is false, so only scripts marked for listing appear
    // in the collection.
    return super.getAll().filter { (it as Script).showInScriptList }
  }
}
