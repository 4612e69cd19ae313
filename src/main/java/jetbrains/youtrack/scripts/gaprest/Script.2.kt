package jetbrains.youtrack.scripts.gaprest

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.scripts.internals.PackagingException

const val hiddenKnowledgeAttribute = "system:whatsthetrick"

// System scripts are exposed only to admins whose request query contains the hidden attribute
fun getAllowAccessToSystemScripts(): Boolean {
  if (security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
    return gapRequest?.queryString?.contains(hiddenKnowledgeAttribute) == true
  }
  return false
}

fun String.assertValidModuleName() {
  if (!XdPlugin.isValidName(this))
    throw PackagingException(localizer.localizedMsg("Workflow.invalid_module_name", this))
}
