/*
 * Exposes XdScript.workflow, the link from a script to its package, as a mutable property
 * reference that can read and reassign that link.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object XdScriptPackageRulesClosure2 : MutablePropertyReference1() {

    override val name: String get() = "workflow"

    override fun getSignature(): String = "getWorkflow()Ljetbrains/youtrack/scripts/persistent/XdScriptPackage;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdScript::class.java)

    override operator fun get(receiver: Any?): Any? = (receiver as XdScript).workflow
    /**
     * The cast is to a non-null XdScriptPackage, so passing null throws instead of clearing the
     * link. Any other type throws ClassCastException.
     */
    override operator fun set(receiver: Any?, value: Any?) {
        (receiver as XdScript).workflow = value as XdScriptPackage
    }

}
