// Stand-in for the host server's scripting API annotations (jetbrains.youtrack.core.annotations): they mark what the
// scripts may reach (PluginSandbox) and describe the scripting API; ydata/AdditionalMembersProviders reads them by reflection.
package jetbrains.youtrack.core.annotations

import kotlin.annotation.AnnotationTarget.CLASS
import kotlin.annotation.AnnotationTarget.CONSTRUCTOR
import kotlin.annotation.AnnotationTarget.FIELD
import kotlin.annotation.AnnotationTarget.FUNCTION
import kotlin.annotation.AnnotationTarget.PROPERTY
import kotlin.annotation.AnnotationTarget.PROPERTY_GETTER
import kotlin.annotation.AnnotationTarget.PROPERTY_SETTER
import kotlin.annotation.AnnotationTarget.VALUE_PARAMETER

/** The API a member belongs to: the workflow scripts or the plugins (imports). */
enum class ApiScope { WORKFLOW, PLUGIN }

/** Whether a property is read-only or readable and writable from the scripts. */
enum class Access { R, RW }

/** The types of the old (MPS) workflow editor that a `long` value may stand for. */
enum class MpsType(val typeName: String) {
    DATE("date"),
    DATE_TIME("date-time"),
    PERIOD("period")
}

/** Members and classes the scripts may use (the sandbox lets the scripts reach only what carries this). */
@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS, FUNCTION, PROPERTY, PROPERTY_GETTER, PROPERTY_SETTER, CONSTRUCTOR, FIELD)
annotation class PluginSandbox

/** A bean or a class whose instance lives in the local (this server's) scope only. */
@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS, FUNCTION)
annotation class LocalScoped

@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS, FUNCTION, PROPERTY, PROPERTY_GETTER, VALUE_PARAMETER)
annotation class ApiDoc(val value: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(FUNCTION, PROPERTY, PROPERTY_GETTER)
annotation class ApiDocReturns(val value: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(FUNCTION, PROPERTY, PROPERTY_GETTER)
annotation class ApiMethod(val scopes: Array<ApiScope> = [ApiScope.WORKFLOW], val name: String = "")

@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS, FUNCTION, PROPERTY, PROPERTY_GETTER, VALUE_PARAMETER)
annotation class ApiSince(val value: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS, FUNCTION, PROPERTY, PROPERTY_GETTER, VALUE_PARAMETER)
annotation class ApiJsDocIgnore

@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS, FUNCTION, PROPERTY, PROPERTY_GETTER)
annotation class ApiJsIgnore

@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS, FUNCTION, PROPERTY, PROPERTY_GETTER)
annotation class ApiKtIgnore

@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS, FUNCTION, PROPERTY, PROPERTY_GETTER)
annotation class ApiVisualIgnore

/** Hints for the visual workflow editor, as JSON. */
@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS, FUNCTION, PROPERTY, PROPERTY_GETTER, VALUE_PARAMETER)
annotation class ApiVisualAttributes(val value: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(VALUE_PARAMETER)
annotation class ApiJsOptional

/** The JS type of a parameter when it differs from the one of its Kotlin type. */
@Retention(AnnotationRetention.RUNTIME)
@Target(VALUE_PARAMETER)
annotation class ApiJsType(val value: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(FUNCTION)
annotation class ApiJsAcceptsJson

/** A `long` value that the old (MPS) workflow editor shows as another type. */
@Retention(AnnotationRetention.RUNTIME)
@Target(FUNCTION, PROPERTY, PROPERTY_GETTER, VALUE_PARAMETER)
annotation class ApiMpsType(val value: MpsType)

/** A class of the scripting API whose properties annotated with [ApiProperty] become fields of the API type. */
@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS)
annotation class ApiClass(val allowNoMembers: Boolean = false, val disableExtensionPropertiesSearch: Boolean = false)

/** A class that declares [ApiProperty] properties of other API types. */
@Retention(AnnotationRetention.RUNTIME)
@Target(CLASS)
annotation class ApiPropertiesContainer

/** The access a scope has to an [ApiProperty]. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiPropertyAccess(val scope: ApiScope, val access: Access = Access.R)

/** A property of the scripting API; [name] and [dbName] default to the name of the Kotlin property. */
@Retention(AnnotationRetention.RUNTIME)
@Target(PROPERTY)
annotation class ApiProperty(val access: Array<ApiPropertyAccess>, val name: String = "", val dbName: String = "")
