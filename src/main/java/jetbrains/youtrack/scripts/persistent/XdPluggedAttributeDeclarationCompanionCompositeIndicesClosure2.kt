/*
 * A mutable property reference to the declaration's name; get and set cast the receiver to
 * XdPluggedAttributeDeclaration, and set throws unless the value is a non-null String.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdPluggedAttributeDeclarationCompanionCompositeIndicesClosure2 : MutablePropertyReference1Impl(XdPluggedAttributeDeclaration::class.java, "name", "getName()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): kotlin.Any? = (receiver as XdPluggedAttributeDeclaration).name
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdPluggedAttributeDeclaration).name = value as String
    }
}
