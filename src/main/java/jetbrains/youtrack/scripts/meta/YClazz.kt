package jetbrains.youtrack.scripts.meta

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlIDREF
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlTransient
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * A class of the scripting API: an entity type with its fields and methods.
 * Fields and methods are the class's own ones; those of the superclasses are found through [superClass].
 */
@XmlType(name = "class")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(YEnum::class)
open class YClazz(name: String) : YType(name) {

    @XmlElement(name = "field")
    private val fields = ArrayList<YField>()

    @XmlElement(name = "method")
    private val methods = ArrayList<YMethod>()

    @XmlAttribute
    @XmlIDREF
    @get:PluginSandbox
    var superClass: YClazz? = null

    @XmlTransient
    var description: String? = null

    @XmlAttribute
    var since: String? = null

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    var visualAttributes: String? = null

    @XmlTransient
    @get:PluginSandbox
    var isIgnoreInJs: Boolean = false

    @XmlTransient
    var isIgnoreInVisual: Boolean = false

    /**
     * The class is kept even if it has no fields and no methods.
     */
    @XmlTransient
    var allowNoMembers: Boolean = false

    /**
     * Entities of the class can be searched by their extension properties.
     */
    @XmlTransient
    var enableExtensionPropertiesSearch: Boolean = false

    @XmlTransient
    private var locked: Boolean = false

    val allFields: List<YField>
        @PluginSandbox
        get() = fields

    val allMethods: List<YMethod>
        @PluginSandbox
        get() = methods

    /**
     * All superclasses, the nearest first.
     */
    val superClazzes: List<YClazz>
        get() = generateSequence(superClass) { it.superClass }.toList()

    fun addMember(member: YMember) {
        check(!locked) { "Class $name is locked, can not add ${member.name}" }
        member.nestingClass = this
        when (member) {
            is YField -> fields.add(member)
            is YMethod -> methods.add(member)
            else -> throw IllegalArgumentException("Unsupported member ${member.name} of ${member.javaClass.name}")
        }
    }

    fun addMembers(members: Iterable<YMember>) {
        members.forEach(::addMember)
    }

    /**
     * Finds the field by name in the class or in its superclasses.
     */
    @PluginSandbox
    fun findField(name: String): YField? =
            fields.firstOrNull { it.name == name } ?: superClass?.findField(name)

    /**
     * Finds the methods of the given kind by name in the class and in its superclasses.
     * A superclass method that the class declares again is not repeated.
     */
    @PluginSandbox
    fun findMethods(name: String, methodType: MethodType): List<YMethod> {
        val own = methods.filter { it.name == name && it.methodType == methodType }
        val inherited = superClass?.findMethods(name, methodType)?.filter { it !in own } ?: emptyList()
        return own + inherited
    }

    /**
     * Makes the class read-only: no member can be added afterwards.
     */
    fun lock() {
        locked = true
    }
}
