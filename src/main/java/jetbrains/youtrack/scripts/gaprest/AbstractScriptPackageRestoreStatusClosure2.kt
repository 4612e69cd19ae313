package jetbrains.youtrack.scripts.gaprest

// Supplies the delegate that reports and triggers restoring of a predefined package
internal object AbstractScriptPackageRestoreStatusClosure2 : () -> RestoreStatusDelegate {
    override fun invoke(): RestoreStatusDelegate = RestoreStatusDelegate
}
