/*
 * Initializer for new packages: it sets defaults first, then runs the caller's init so that init
 * can override them.
 */
package jetbrains.youtrack.scripts.persistent

internal class XdScriptPackageCompanionNewClosure(private val init: (XdScriptPackage) -> Unit) : (XdScriptPackage) -> Unit {

    override fun invoke(xsp: XdScriptPackage) {
        xsp.version = 0
        xsp.language = XdPackageLanguage.JS
        xsp.resetApiVersion()
        init(xsp)
    }
}
