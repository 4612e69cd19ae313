/*
 * Base of the metadata types, identified only by `name`. The name is the XML ID that
 * YTypeReference points to, so it must be unique within a document. Equality and hashing use only
 * the name, so instances of different subclasses with the same name are equal.
 */
package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlID
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlTransient
import jetbrains.youtrack.core.annotations.PluginSandbox

@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(YClazz::class, YPrimitiveType::class, YJavaType::class, YJsonObject::class)
open class YType(
        @get:PluginSandbox
        @XmlAttribute
        @XmlID
        val name: String) {
    constructor() : this("")

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is YType) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return "YType(name='$name')"
    }
}
