/*
 * Supplies a fixed message for a concurrent workflow update conflict.
 */
package jetbrains.youtrack.scripts.persistent

internal object XdScriptPackageCompanionUpdateClosure3x1 : () -> String {

    override fun invoke() = "Simultaneous workflow update"

}
