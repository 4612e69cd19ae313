/*
 * Exposes XdScriptPackage.rules as a read-only property reference. The get method returns the
 * package's rules query, and the signature names the JVM getter it stands for.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object XdScriptPackageBeforeFlushClosure2 : PropertyReference1() {

    override val name: String get() = "rules"

    override fun getSignature(): String = "getRules()Lkotlinx/dnq/query/XdMutableQuery;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdScriptPackage::class.java)

    /**
     * The receiver must be an XdScriptPackage, or the cast throws ClassCastException.
     */
    override operator fun get(receiver: Any?): Any? = (receiver as XdScriptPackage).rules
}
