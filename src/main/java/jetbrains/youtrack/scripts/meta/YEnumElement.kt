package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlType

/**
 * An element of a [YEnum]: a read-only field whose value is the enumeration entity.
 * [ktBackingElement] is the companion property that holds the element, [ktReceiver] is the companion object.
 */
@XmlType(name = "enumElement")
@XmlAccessorType(XmlAccessType.FIELD)
class YEnumElement : YField {

    constructor(name: String, typeRef: YTypeReference, ktBackingElement: Any?, ktReceiver: Any?) :
            super(name, "WORKFLOW", typeRef, ktBackingElement, ktReceiver) {
        isReadOnly = true
    }

    constructor(that: YEnumElement, domain: String?) : super(that, domain)
}
