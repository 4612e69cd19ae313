/*
 * Initializer that assigns the captured name to the package it receives.
 */
package jetbrains.youtrack.scripts.persistent

internal class XdScriptPackageCompanionUpdateInlinedRunLambda1(private val name: String) : (XdScriptPackage) -> Unit {

    override fun invoke(xsp: XdScriptPackage) {
        xsp.name = name
    }

}
