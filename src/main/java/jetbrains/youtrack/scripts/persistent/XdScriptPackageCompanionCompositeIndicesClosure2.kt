package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object XdScriptPackageCompanionCompositeIndicesClosure2 : MutablePropertyReference1() {

    override val name: String get() = "version"

    override fun getSignature(): String = "getVersion()I"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdScriptPackage::class.java)

    override operator fun get(receiver: Any?): Any? = (receiver as XdScriptPackage).version
    /**
     * Any Number is accepted and truncated with toInt, so a Double or Long is narrowed; for
     * example, 3.9 becomes 3.
     */
    override operator fun set(receiver: Any?, value: Any?) {
        (receiver as XdScriptPackage).version = (value as Number).toInt()
    }

}
