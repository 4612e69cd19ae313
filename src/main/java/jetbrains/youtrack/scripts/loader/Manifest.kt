/*
 * Builds a fresh manifest at version 0.0.1, titled by the name unless given a title, with optional
 * vendor details taken from the user.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser

fun PackageManifest.Companion.generateDefault(
  name: String,
  title: String? = null,
  visual: Boolean = false,
  vendorUser: XdUser? = loggedInUser
): PackageManifest {
  return PackageManifest().apply {
    this.name = name
    this.title = title ?: name
    this.version = "0.0.1"
    // Stores null rather than false when the flag is off.
    this.visual = if (visual) true else null
    vendorUser?.let {
      this.vendor = PackageVendor().apply {
        this.name = it.fullName
        this.email = it.email
      }
    }
  }
}
