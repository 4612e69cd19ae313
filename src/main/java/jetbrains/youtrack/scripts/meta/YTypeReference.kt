package jetbrains.youtrack.scripts.meta

import com.fasterxml.jackson.annotation.JsonProperty
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlIDREF
import javax.xml.bind.annotation.XmlType

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
class YTypeReference {
    @XmlAttribute
    @XmlIDREF
    lateinit var type: YType

    @XmlElement
    var cardinality: YCardinality

    @XmlElement(name = "myTypeName")
    var typeName: String

    val nullable: Boolean
        /**
         * Delegates to the cardinality.
         */
        @JsonProperty("nullable")
        get() = cardinality.isNullable

    /**
     * Stays false for references built from a name alone until `type` is assigned.
     */
    val isResolved
        get() = ::type.isInitialized

    constructor(typeName: String, cardinality: YCardinality) {
        this.typeName = typeName
        this.cardinality = cardinality
    }

    constructor(type: YType, cardinality: YCardinality) {
        this.type = type
        this.typeName = type.name
        this.cardinality = cardinality
    }

    constructor(that: YTypeReference) {
        typeName = that.typeName
        // Checked first because reading an unassigned lateinit throws, so an unresolved source
        // gives an unresolved copy.
        if (that::type.isInitialized) {
            type = that.type
        }
        cardinality = that.cardinality
    }

    /**
     * `type` is not compared, so a resolved and an unresolved reference with the same name and
     * cardinality are equal, which matches hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as YTypeReference

        if (cardinality != other.cardinality) return false
        if (typeName != other.typeName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cardinality.hashCode()
        result = 31 * result + typeName.hashCode()
        return result
    }
}
