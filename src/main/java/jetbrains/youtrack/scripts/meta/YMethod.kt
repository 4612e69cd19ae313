/*
 * Holds metadata for a scripting-API method: return type, parameter list, instance or other method
 * type, and optionally a Kotlin function that takes its arguments as a list. Assigning parameters
 * back-links each parameter to this method, and both the constructors and the copy constructor go
 * through that setter. Localization keys use the "m" segment. The "this" parameter keys exist only
 * for INSTANCE methods, and the return key exists only for non-void returns. Getter-style names
 * are turned into a setter name or property name. Equality and hashing combine the name with the
 * parameter type references.
 */
package jetbrains.youtrack.scripts.meta

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlTransient
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.scripts.meta.rest.getLocalizedString

@XmlType(name = "method")
@XmlAccessorType(XmlAccessType.FIELD)
class YMethod : YMember {
    @XmlElement
    @get:PluginSandbox
    lateinit var returnTypeRef: YTypeReference

    @get:PluginSandbox
    @XmlTransient
    lateinit var methodType: MethodType

    /**
     * Exposes methodType to Jackson under the JSON name "methodType" through a private accessor.
     */
    @JsonProperty("methodType")
    private fun getMt() = methodType

    @XmlElement
    var parameters: List<YMethodParameter> = emptyList()
        set(value) {
            value.forEach { it.method = this }
            field = value
        }

    @XmlTransient
    var extendedType: YTypeReference? = null

    @XmlTransient
    var definedIn: YClazz? = null

    override val localizationKeyPrefix get() = "${nestingClass.name}.m.$name"

    @XmlTransient
    var returnValueDescription: String? = null

    @JsonProperty
    fun getThisParamName(): String? {
        return getThisParameterNameLocalizationKey()?.let(::getLocalizedString)
    }
    /**
     * Reads the lateinit returnTypeRef, so it throws if no return type was set. A return type
     * named "void" yields null.
     */
    fun getReturnValueLocalizationKey() = if (returnTypeRef.typeName != "void") "$localizationKeyPrefix.returns" else null
    fun getThisParameterNameLocalizationKey() = if (methodType == MethodType.INSTANCE) "$localizationKeyPrefix.this.name" else null
    fun getThisParameterDescriptionLocalizationKey() = if (methodType == MethodType.INSTANCE) "$localizationKeyPrefix.this.description" else null

    @get:JsonIgnore
    val thisParamDescription get() = getThisParameterDescriptionLocalizationKey()?.let(::getLocalizedString)

    @XmlTransient
    @get:PluginSandbox
    var isAcceptsJson = false

    /**
     * A reference to real function.
     */
    @XmlTransient
    var methodFunction: ((List<Any?>) -> Any?)? = null

    /**
     * returnTypeRef stays unassigned here. cardinality and getReturnValueLocalizationKey throw
     * until it is set. The "INSTANCE" default applied by this(name) is overwritten with the given
     * type.
     */
    constructor(
            name: String,
            methodType: MethodType,
            ktBackingFunction: Any?,
            ktReceiver: Any?
    ) : this(name) {
        this.methodType = methodType
        this.ktBackingElement = ktBackingFunction
        this.ktReceiver = ktReceiver
    }

    /**
     * Delegating to this(name) fixes the domain to "WORKFLOW".
     */
    constructor(
            name: String,
            methodType: MethodType,
            returnTypeRef: YTypeReference,
            parameters: List<YMethodParameter>,
            func: (List<Any?>) -> Any?
    ) : this(name) {
        this.methodType = methodType
        this.returnTypeRef = returnTypeRef
        this.parameters = parameters
        this.methodFunction = func
    }

    /**
     * The methodType string must exactly match a MethodType constant name. Otherwise valueOf
     * throws IllegalArgumentException, and null fails at the !! assertion.
     */
    @JvmOverloads
    constructor(
            name: String,
            domain: String = "WORKFLOW",
            methodType: String? = "INSTANCE"
    ) : super(name, domain) {
        this.methodType = MethodType.valueOf(methodType!!)
    }

    /**
     * Each parameter is copied with YMethodParameter's copy constructor and passed through the
     * setter, so the copies point to this new method. methodFunction and definedIn are shared with
     * the source.
     */
    constructor(that: YMethod, domain: String?) : super(that, domain) {
        returnTypeRef = YTypeReference(that.returnTypeRef)
        methodType = that.methodType
        parameters = that.parameters.map(::YMethodParameter)
        extendedType = that.extendedType
        definedIn = that.definedIn
        returnValueDescription = that.returnValueDescription
        isAcceptsJson = that.isAcceptsJson
        methodFunction = that.methodFunction
    }

    @get:PluginSandbox
    val cardinality: YCardinality get() = returnTypeRef.cardinality

    @get:PluginSandbox
    val compliantSetterName: String
        get() {
            // Only parameterless methods count as getters.
            if (parameters.isNotEmpty()) {
                throw IllegalStateException("Method $name is not a getter as it has ${parameters.size} parameters")
            }
            // Examples: "isDone" gives "setDone", "getSummary" gives "setSummary", and "canEdit"
            // gives "setCanEdit". can/becomes keep the whole name behind "set".
            if (name.startsWith("is")) {
                return "set" +  name.removePrefix("is")
            }
            if (name.startsWith("get")) {
                return "set" + name.removePrefix("get")
            }
            if (name.startsWith("can") || name.startsWith("becomes")) {
                return "set" + name.replaceFirstChar { it.titlecase() }
            }
            throw IllegalStateException("$name is not a valid getter name as starts with neither is, get, can or becomes")
        }

    @get:PluginSandbox
    val propertyName: String?
        get() {
            if (parameters.isNotEmpty()) {
                return null
            }
            // hasPrefix requires an uppercase letter after the prefix. So "getSummary" gives
            // "summary", "isResolved" is returned whole, and "issue" or "getter" gives null.
            if (hasPrefix(name, "get")) {
                return name.removePrefix("get").replaceFirstChar { it.lowercase() }
            }
            if (hasPrefix(name, "can") || hasPrefix(name, "is") || hasPrefix(name, "becomes")) {
                return name
            }
            return null
        }

    private fun hasPrefix(name: String, prefix: String): Boolean {
        // Checking the length first guarantees that the character after the prefix exists.
        return name.length > prefix.length && name.startsWith(prefix) && name[prefix.length].isUpperCase()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A subclass instance never equals a YMethod. super.equals then compares names.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as YMethod

        // Parameter type references are compared in order. Parameter names and the return type are
        // ignored, so overloads with the same name differ only by their parameter types.
        if (!parameters.map { it.typeReference }.toTypedArray().contentDeepEquals(other.parameters.map { it.typeReference }.toTypedArray())) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Combines the name hash with a deep hash of the parameter type references, consistent
        // with equals.
        result = 31 * result + parameters.map { it.typeReference }.toTypedArray().contentDeepHashCode()
        return result
    }
}
