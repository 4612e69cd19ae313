/*
 * Read-only shortcuts giving the calling thread's state of two loader toggles.
 */
package jetbrains.youtrack.scripts.loader

val appVersionCheckDisabled: Boolean
    get() = AppVersionCheckDisabled.isOn()

val appManifestPresenceCheckEnabled: Boolean
    get() = AppManifestPresenceCheckEnabled.isOn()
