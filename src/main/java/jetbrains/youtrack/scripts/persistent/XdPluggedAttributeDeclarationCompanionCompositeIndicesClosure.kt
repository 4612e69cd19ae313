/*
 * A mutable property reference to XdPluggedAttributeDeclaration.extendedEntityType: get reads the
 * field and set writes it, each casting the receiver, so a wrong receiver or a null or non-String
 * value makes the cast throw.
 */
package jetbrains.youtrack.scripts.persistent

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdPluggedAttributeDeclarationCompanionCompositeIndicesClosure : MutablePropertyReference1Impl(XdPluggedAttributeDeclaration::class.java, "extendedEntityType", "getExtendedEntityType()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): kotlin.Any? = (receiver as XdPluggedAttributeDeclaration).extendedEntityType
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdPluggedAttributeDeclaration).extendedEntityType = value as String
    }
}
