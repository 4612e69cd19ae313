/*
 * Describes one named member of a scripting-API class as metadata. The metadata is written to XML
 * through JAXB annotations and to JSON through Jackson. Identity rests on the name alone, so
 * members with the same name but different domains or flags compare equal. The UI name and
 * description are looked up through keys built from the nesting class name, a member-kind segment
 * and the member name. nestingClass is lateinit and must be assigned before any of these keys or
 * uiName/uiDescription is read, or reading them throws.
 */
package jetbrains.youtrack.scripts.meta

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlTransient
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.scripts.meta.rest.getLocalizedString

@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(value = [YMethod::class, YField::class, YCustomField::class, YBundleCustomField::class])
open class YMember(
        @XmlAttribute @get:PluginSandbox var name: String,
        @XmlTransient var domain: String,
) {
    constructor(name: String, domain: String, ktBackingElement: Any?, ktReceiver: Any?) : this(name, domain) {
        this.ktBackingElement = ktBackingElement
        this.ktReceiver = ktReceiver
    }

    /**
     * Copy constructor: a null domain keeps the source's domain. Flags, backing element, receiver,
     * description, since and visualAttributes are carried over, but nestingClass is not, so the
     * copy needs it assigned again before localization keys are used.
     */
    constructor(that: YMember, domain: String?) : this(that.name, domain ?: that.domain) {
        this.isIgnoreInXml = that.isIgnoreInXml
        this.isIgnoreInJs = that.isIgnoreInJs
        this.isIgnoreInVisual = that.isIgnoreInVisual
        this.ktBackingElement = that.ktBackingElement
        this.ktReceiver = that.ktReceiver
        this.description = that.description
        this.since = that.since
        this.visualAttributes = that.visualAttributes
    }

    /**
     * For nesting class "Issue" and name "summary" this gives "Issue.f.summary". Subclasses
     * replace the "f" segment by overriding this property.
     */
    open val localizationKeyPrefix get() = "${nestingClass.name}.f.$name"

    @get:PluginSandbox
    val capitalizedName: String
        get() {
            // Only the first character is title-cased and the rest is kept as is, so "summary"
            // becomes "Summary". An empty name is returned unchanged instead of failing on it[0].
            return name.let { if (it.isNotEmpty()) it[0].titlecase() + it.substring(1) else it }
        }

    override fun toString() =
            "$name[$domain, ignoreInXml: $isIgnoreInXml, ignoreInJs: $isIgnoreInJs, ignoreInVisual: $isIgnoreInVisual]"

    @XmlTransient
    var isIgnoreInXml: Boolean = false

    @XmlTransient
    @get:PluginSandbox
    var isIgnoreInJs: Boolean = false

    @XmlTransient
    var isIgnoreInVisual: Boolean = false

    val nameLocalizationKey get() = "$localizationKeyPrefix.name"

    @get:JsonProperty("uiName")
    val uiName: String get() = getLocalizedString(nameLocalizationKey)

    val descriptionLocalizationKey get() = "$localizationKeyPrefix.description"

    @get:JsonProperty("description")
    val uiDescription: String get() = getLocalizedString(descriptionLocalizationKey)

    @XmlTransient
    lateinit var nestingClass: YClazz

    @XmlAttribute
    var since: String? = null

    @XmlTransient
    var description: String? = null

    /**
     * Field/method the member is implemented by
     */
    @XmlTransient
    var ktBackingElement: Any? = null

    /**
     * Receiver instance of [ktBackingElement]
     */
    @XmlTransient
    var ktReceiver: Any? = null

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    var visualAttributes: String? = null

    /**
     * Only name takes part in equality, matching hashCode below. Domain, flags and backing element
     * are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is YMember) return false

        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }
}
