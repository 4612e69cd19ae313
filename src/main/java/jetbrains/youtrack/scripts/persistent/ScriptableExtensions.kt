/*
 * Converts GraalVM polyglot values returned by scripts into Java values and reads typed properties
 * from script output objects. A missing, null or wrongly typed property raises
 * ScriptOutputPropertyException. Every typed reader ends in getProperty with one Java class. The
 * array overload tries several classes in turn, and the required and alias variants add null and
 * alias handling on top of it. The remaining extensions choose which loaded pluggable objects the
 * logged-in user may see, and which HTTP handlers a project has attached.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.scripts.http.HttpInvocationHandlers
import jetbrains.youtrack.scripts.internals.logger
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.model.PluggableObjectNotLoadedException

import org.graalvm.polyglot.Value

/**
 * Numbers are narrowed to the first type that holds them, in the order Int, Long, Float, Double: 3
 * gives Int, 3e10 gives Long and 0.5 gives Float. Objects, arrays and other kinds are returned as
 * the same Value.
 */
fun Value.unwrap(): Any? {
    val value = this
    return when {
        value.isNull -> null
        value.isString -> value.toString()
        value.isBoolean -> value.asBoolean()
        value.isNumber -> when {
            value.fitsInInt() -> value.asInt()
            value.fitsInLong() -> value.asLong()
            value.fitsInFloat() -> value.asFloat()
            else -> value.asDouble()
        }
        value.isHostObject -> value.asHostObject<Any>()
        else -> value
    }
}

private fun <T> getPropertyRaw(value: Value, realProperty: String, property: String, jsType: String, javaType: Class<T>): Value? {
    if (value.hasMember(realProperty))
        try {
            // A member that exists but holds null is treated like an absent one. Any exception
            // thrown while reading it is rethrown with the property name and the expected jsType.
            return value.getMember(realProperty)?.let { if (it.isNull) null else it }
        } catch (e: Exception) {
            throw ScriptOutputPropertyException(property, jsType, cause = e)
        }
    else
        return null
}

@Suppress("UNCHECKED_CAST")
fun <T> Value.getProperty(property: String, jsType: String, javaType: Class<T>): T? {
    // Dotted names are cut to their last segment, so "a.b.name" reads the member "name".
    val realProp = realProperty(property)
    val propertyRaw = getPropertyRaw(this, realProp, property, jsType, javaType) ?: return null

    val propertyRawReal = propertyRaw

    return when {
        javaType == String::class.java ->
            if (propertyRawReal.isString)
                propertyRawReal.asString()
            else
                throw ScriptOutputPropertyException(property, jsType, actualClass = propertyRawReal.javaClass)
        // Boolean is matched before the assignability check, so it is converted directly, with no
        // type test in this method.
        javaType == Boolean::class.javaPrimitiveType -> propertyRawReal.asBoolean()
        // The raw value is itself a Value, so this branch matches when javaType is Value or one of
        // its supertypes, and it returns the wrapper unchanged.
        javaType.isAssignableFrom(propertyRawReal.javaClass) -> javaType.cast(propertyRawReal)
        // Int, Long and Double are produced only when the number fits. A number that doesn't fit
        // falls through to the final exception.
        javaType == Int::class.javaPrimitiveType && propertyRawReal.fitsInInt() -> propertyRawReal.asInt()
        javaType == Long::class.javaPrimitiveType && propertyRawReal.fitsInLong() -> propertyRawReal.asLong()
        javaType == Double::class.javaPrimitiveType && propertyRawReal.fitsInDouble() -> propertyRawReal.asDouble()
        // An Iterable target gets an eagerly copied list of the array's elements.
        Iterable::class.java.isAssignableFrom(javaType) ->
            if (propertyRawReal.hasArrayElements())
                propertyRawReal.toIterable()
            else
                throw ScriptOutputPropertyException(property, jsType, actualClass = propertyRawReal.javaClass)
        javaType == Value::class.java -> propertyRawReal
        else -> throw ScriptOutputPropertyException(property, jsType, actualClass = propertyRawReal.javaClass)
    } as T?
}

fun <T> Value.getRequiredProperty(property: String, jsType: String, javaType: Class<T>): T {
    val result = getProperty(property, jsType, javaType)
    // The error records NULL when the member exists but holds null, and UNDEFINED when it is
    // absent.
    return if (result == null || (result is Value && result.isNull)) {
        throw ScriptOutputPropertyException(property, jsType, emptyValue = emptyValueFor(this, property))
    } else {
        result
    }
}

fun <T> Value.getRequiredDisjunctiveNullableProperty(propertyAliases: List<String>, jsType: String, javaType: Class<T>): T? {
    // Takes the first alias whose member exists, even if its value is null, and then returns that
    // value, which may be null. The error is raised only when no alias exists, and its message
    // joins the aliases with " || ".
    val propertyAliasThatExists = propertyAliases.firstOrNull {
        this.hasMember(realProperty(it))
    }

    if (propertyAliasThatExists == null) {
        val undefinedProperties = propertyAliases.joinToString(" || ")
        throw ScriptOutputPropertyException(property = undefinedProperties, jsType = jsType, emptyValue = EmptyValue.UNDEFINED)
    }

    return getProperty(propertyAliasThatExists, jsType, javaType)
}

fun <T : Any> Value.getRequiredDisjunctiveProperty(propertyAliases: List<String>, jsType: String, javaType: Class<T>): T {
    // mapNotNull reads every alias, so a type error on a later alias throws even when an earlier
    // alias already had a value. Otherwise the first non-null value wins.
    val o = propertyAliases.mapNotNull {
        getProperty(it, jsType, javaType)
    }.firstOrNull()
    return o ?: throw ScriptOutputPropertyException(property = propertyAliases.joinToString(" || "), jsType = jsType, emptyValue = EmptyValue.NULL)
}

fun Value.getRequiredProperty(property: String, jsType: String, javaTypes: Array<Class<out Any?>>): Any {
    return getProperty(property, jsType, javaTypes) ?: throw ScriptOutputPropertyException(property, jsType, emptyValue = emptyValueFor(this, property))
}

fun Value.getBooleanProperty(property: String): Boolean? {
    return getProperty(property, "boolean", Boolean::class.javaPrimitiveType!!)
}

fun Value.getLongProperty(property: String): Long? {
    return getProperty(property, "number", Long::class.javaPrimitiveType!!)
}

fun Value.getProperty(property: String, jsType: String, javaTypes: Array<Class<out Any?>>): Any? {
    // A union such as "string|number" is split on "|", "[" and "]" into one entry per Java type.
    // With [String, long] it tries String first, then long.
    val jsTypes = jsType.split("[\\[\\]|]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    if (jsTypes.size != javaTypes.size) {
        throw IllegalArgumentException("JS types count is not equal to Java types count")
    }

    // Type errors from each attempt are caught and only the last actualClass is kept. If no
    // attempt yields a value, that class is rethrown in one exception carrying the whole jsType.
    // If every attempt returns null without an error, the result is null.
    var actualClass: Class<out Any?>? = null
    for (c in javaTypes.indices) {
        try {
            val p = getProperty(property, jsTypes[c], javaTypes[c])
            if (p != null)
                return p
        } catch (e: ScriptOutputPropertyException) {
            actualClass = e.actualClass
        }

    }
    if (actualClass != null) {
        throw ScriptOutputPropertyException(property, jsType, actualClass)
    }
    return null
}

fun Value.string(name: String): String? {
    return getProperty(name, "string", String::class.java)
}

fun Value.requiredString(name: String): String {
    return getRequiredProperty(name, "string", String::class.java)
}

fun Value.requiredOptionalString(vararg aliases: String): String {
    return getRequiredDisjunctiveProperty(aliases.toList(), "string", String::class.java)
}

fun Value.requiredOptionalNullableString(vararg aliases: String): String? {
    return getRequiredDisjunctiveNullableProperty(aliases.toList(), "string", String::class.java)
}

/**
 * A name without a dot is returned whole.
 */
private fun realProperty(property: String): String {
    return property.substringAfterLast(".")
}

private fun emptyValueFor(value: Value, property: String): EmptyValue {
    return if (value.hasMember(realProperty(property))) EmptyValue.NULL else EmptyValue.UNDEFINED
}

fun Value.toIterable(): Iterable<Value> {
    if (!this.hasArrayElements()) {
        throw IllegalArgumentException("$this is not an array")
    }
    // arraySize is a Long and is narrowed to Int only for the initial capacity.
    val result = ArrayList<Value>(this.arraySize.toInt())
    for (i in 0 until this.arraySize) {
        result.add(this.getArrayElement(i))
    }
    return result
}

/**
 * The pipeline keeps enabled configurations whose entry maps to an object. It then keeps those
 * whose plugin configuration, and that plugin's global configuration, are activated and visible to
 * the logged-in user. Last, each configuration's own visibility is checked. associateBy keeps the
 * last object for duplicate entries, and the result follows the order of the enabled
 * configurations.
 */
fun <T : PluggableObject> Iterable<T>.filterVisibleObjects(pluginEntryConfigurations: Iterable<XdPluginEntryConfiguration>): Iterable<T> {
    val enabledConfigurations: (XdPluginEntryConfiguration) -> Boolean = { config -> config.enabled }
    val enabledConfigs = pluginEntryConfigurations.filter(enabledConfigurations)
    val xdPluginIdToXdTestClass = { clazz: T -> clazz.xdPluginEntry }
    val entriesToPluggableObjects = this.associateBy(xdPluginIdToXdTestClass)
    val xdPluginConfigsToXdTestMapping = (enabledConfigs.filter { it -> entriesToPluggableObjects.get(it.entry) != null }
            .associateWith { entriesToPluggableObjects.get(it.entry) })

    val allowedPlugins = xdPluginConfigsToXdTestMapping.keys
            .map { it.pluginConfiguration }
            .distinct()
            .filter({ it.allConfigsActivated && it.allConfigsVisibleTo(loggedInUser) })
            .toSet()

    return xdPluginConfigsToXdTestMapping
            .filterValues { it != null }
            .filterKeys { allowedPlugins.contains(it.pluginConfiguration) }
            .filterKeys { it.isVisibleTo() }
            .values.filterNotNull()
}

// Both the configuration itself and the global configuration of its plugin must be activated
private val XdAbstractPluginConfiguration.allConfigsActivated: Boolean
    get() = this.isActivated && plugin.globalConfig.isActivated

/**
 * The user must be able to see both the configuration and its plugin's global configuration.
 */
private fun XdAbstractPluginConfiguration.allConfigsVisibleTo(user: XdUser): Boolean {
    return this.isVisibleTo(user) && plugin.globalConfig.isVisibleTo(user)
}

/**
 * Loads pluggable object using loadedPluggableObjectsLocal logic.
 * If failed to do so, returns null value.
 */
val XdPluginEntry.pluggableObject: PluggableObject?
    get() {
        // An object that isn't loaded yields null silently. Any other failure is logged with the
        // entry name before null is returned.
        return try {
            loadedPluggableObjectsLocal.getScriptingObject(this)
        } catch (e: PluggableObjectNotLoadedException) {
            null
        } catch (e: Exception) {
            // just skip a script if can't load it
            logger.warn("Can't load script " + this.name, e)
            null
        }
    }

val XdProject.attachedHttpInvocationHandlers: Iterable<HttpInvocationHandlers>
    get() {
        val entriesToLoadedPO = loadedPluggableObjectsLocal.objectIsApplicable.get(this)?.values
        // A new project, or one with no applicability map, gets an empty list. The class test uses
        // exact equality, so subclasses of HttpInvocationHandlers are excluded. Only entries that
        // are both applicable and activated are kept.
        if (!this.isNew && entriesToLoadedPO != null) {
            return entriesToLoadedPO
                    .filter { it.scriptingObject?.javaClass == HttpInvocationHandlers::class.java }
                    .filter { it.isApplicable }
                    .filter { it.isActivated }
                    .map { it.scriptingObject as HttpInvocationHandlers }
        }
        return emptyList()
    }
