/*
 * Describes one method parameter for XML and JSON output and derives its localization keys and
 * display strings from the owning method's key prefix. The `method` back-reference must be
 * assigned before any key or ui property is read, since each of those getters goes through it. The
 * copy constructor gives the copy its own type reference but leaves `method` unset.
 */
package jetbrains.youtrack.scripts.meta

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlTransient
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.scripts.meta.rest.getLocalizedString

@XmlType(name = "methodParameter")
@XmlAccessorType(XmlAccessType.FIELD)
class YMethodParameter(
        @XmlElement
        var name: String,
        @XmlElement
        var typeReference: YTypeReference,
        @XmlTransient
        var description: String?,
        @XmlAttribute(name = "optional")
        var isOptional: Boolean,
        @XmlTransient
        var jsType: String?,
        @field:JsonProperty
        @field:JsonInclude(JsonInclude.Include.NON_NULL)
        var visualAttributes: String?) {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException; it is not
     * written to XML.
     */
    @XmlTransient
    lateinit var method: YMethod

    val uiDescription: String
        @JsonIgnore
        get() = getLocalizedString(descriptionLocalizationKey)

    /**
     * For example, a method prefix of "m" and a name of "count" give "m.p.count", so the name key
     * is "m.p.count.name".
     */
    val localizationKeyPrefix: String
        get() = "${method.localizationKeyPrefix}.p.${name}"

    val nameLocalizationKey: String
        get() = "$localizationKeyPrefix.name"

    val descriptionLocalizationKey: String
        get() = "$localizationKeyPrefix.description"

    val uiName: String
        @JsonProperty("uiName")
        get() = getLocalizedString(nameLocalizationKey)

    /**
     * A new YTypeReference is built so that reassigning the copy's cardinality or type does not
     * change the original's.
     */
    constructor(that: YMethodParameter) :
            this(that.name, YTypeReference(that.typeReference), that.description, that.isOptional,
                    that.jsType, that.visualAttributes)
}
