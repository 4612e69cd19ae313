/*
 * Describes one field of a scripting API class: its type reference, its name in the entity store
 * and whether scripts may write it. The type is read through the reference on each access. The
 * store name falls back to the field name when none is set. The copy constructor duplicates the
 * type reference into a new domain.
 */
package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlTransient
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * A field (property) of a scripting API class.
 */
@XmlType(name = "field")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(YEnumElement::class, YCustomField::class)
open class YField : YMember {
    @XmlElement
    @get:PluginSandbox
    var typeRef: YTypeReference

    /**
     * Name of the property or link in the entity store, if it differs from [name]
     */
    @XmlTransient
    var dbName: String = ""
        get() = field.ifEmpty { name }

    @XmlAttribute(name = "readOnly")
    @get:PluginSandbox
    var isReadOnly: Boolean = false

    val type: YType
        @PluginSandbox
        get() = typeRef.type

    constructor(name: String, domain: String, typeRef: YTypeReference) : super(name, domain) {
        this.typeRef = typeRef
    }

    constructor(name: String, domain: String, typeRef: YTypeReference, ktBackingElement: Any?, ktReceiver: Any?) :
            super(name, domain, ktBackingElement, ktReceiver) {
        this.typeRef = typeRef
    }

    constructor(that: YField, domain: String?) : super(that, domain) {
        typeRef = YTypeReference(that.typeRef)
        // Reading that.dbName goes through its getter, so an unset store name is copied as the
        // source's field name, for example summary, rather than as empty.
        dbName = that.dbName
        isReadOnly = that.isReadOnly
    }
}
