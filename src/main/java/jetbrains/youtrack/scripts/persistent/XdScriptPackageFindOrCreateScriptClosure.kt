package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Exposes XdScript.name as a mutable property reference. Its owner is XdScript, not the package
 * class, so get and set act on individual scripts.
 */
internal object XdScriptPackageFindOrCreateScriptClosure : MutablePropertyReference1() {

    override val name: String get() = "name"

    override fun getSignature(): String = "getName()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdScript::class.java)

    override operator fun get(receiver: Any?): Any? = (receiver as XdScript).name
    /**
     * Unchecked casts: a non-XdScript receiver or a non-String value throws ClassCastException.
     */
    override operator fun set(receiver: Any?, value: Any?) {
        (receiver as XdScript).name = value as String
    }

}
