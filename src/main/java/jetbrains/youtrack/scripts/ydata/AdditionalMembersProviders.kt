/*
 * Builds the script API metadata as a Spring bean by scanning the classpath once with Reflections
 * for API-annotated classes, properties and methods. kotlinMembers groups annotated functions and
 * properties by the entity type name of their receiver, converts each ApiClass type into a YClazz
 * through toYType, and hands the classes, both maps and this provider to
 * AdditionalMembersProvidersKotlinMembersClosure3. getYField and getYMethod turn single properties
 * and functions into YField and YMethod entries. Both rely on toYTypeReference and toYType to map
 * Kotlin types to metadata type names and cardinalities. The injected extension property providers
 * must be set before kotlinMembers runs.
 */
package jetbrains.youtrack.scripts.ydata

import jetbrains.youtrack.api.scripts.ExtensionPropertyProvider
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsAcceptsJson
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiJsOptional
import jetbrains.youtrack.core.annotations.ApiJsType
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiMpsType
import jetbrains.youtrack.core.annotations.ApiPropertiesContainer
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualAttributes
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.meta.MethodType
import jetbrains.youtrack.scripts.meta.YCardinality
import jetbrains.youtrack.scripts.meta.YClazz
import jetbrains.youtrack.scripts.meta.YEnum
import jetbrains.youtrack.scripts.meta.YEnumElement
import jetbrains.youtrack.scripts.meta.YField
import jetbrains.youtrack.scripts.meta.YMember
import jetbrains.youtrack.scripts.meta.YMethod
import jetbrains.youtrack.scripts.meta.YMethodParameter
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.meta.YType
import jetbrains.youtrack.scripts.meta.YTypeReference
import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KDeclarationContainer
import kotlin.reflect.KProperty
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import kotlin.reflect.full.companionObject
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.declaredMemberFunctions
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.isSuperclassOf
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.javaMethod
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.jvm.kotlinFunction
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.query.XdQuery
import mu.KLogging
import org.reflections.Reflections
import org.reflections.scanners.Scanners
import org.reflections.util.ClasspathHelper
import org.reflections.util.ConfigurationBuilder
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class AdditionalMembersProviders {
    /**
     * Supplies the logger used for the info and trace messages throughout this class.
     */
    companion object : KLogging()

    /**
     * Optional injection: with no provider beans the list stays empty and contributes no extension
     * properties.
     */
    @Autowired(required = false)
    var extensionPropertiesProviders: List<ExtensionPropertyProvider> = emptyList()

    @Bean
    fun kotlinMembers(): AdditionalMembersProvidersList {
        logger.info(AdditionalMembersProvidersKotlinMembersClosure)

        /**
         * One scan is reused for the methods, the property containers, the classes and the enum
         * and entity member lookup in toYType.
         */
        val reflections = initReflections()

        /**
         * The grouping key is the receiver's entity type name, so getEntityTypeName throws for any
         * marked function whose receiver is neither an XdEntity subclass nor an XdEntityType
         * object, and bean creation fails.
         */
        val methodsPerClass = scanForMarkedMethods(reflections, ApiMethod::class)
            .groupBy { method: KFunction<*> ->
                getEntityTypeName(getInstanceOrExtensionReceiverClass(method))
                    .also { logger.trace(AdditionalMembersProvidersKotlinMembersMethodsPerClassClosure1x1(method, it)) }
            }
        /**
         * Extension properties from providers are merged with scanned ones and must carry
         * ApiProperty too to survive the filter below.
         */
        val extProperties = extensionPropertiesProviders.flatMap { it.properties }

        /**
         * Adding two Sets yields a Set, so a class annotated with both container annotations
         * contributes its properties only once; only the property's own annotations are checked
         * for ApiProperty.
         */
        val propertiesPerClass = ((reflections.getTypesAnnotatedWith(ApiPropertiesContainer::class.java) +
            reflections.getTypesAnnotatedWith(ApiClass::class.java)).flatMap { it.kotlin.declaredMemberProperties }
            + extProperties)
            .filter { it.annotations.any { annotation -> annotation is ApiProperty } }
            .groupBy {
                // An extension receiver wins over the instance receiver; a property with neither
                // makes the !! below throw.
                val receiver = it.extensionReceiverParameter ?: it.instanceParameter
                getEntityTypeName(receiver!!.type.jvmErasure).also { xdClass ->
                    logger.trace(AdditionalMembersProvidersKotlinMembersPropertiesPerClassClosure3x1(it, xdClass))
                }
            }

        /**
         * toYType gets the Reflections instance here, so entity and enum types also collect their
         * ApiMethod members; the cast requires each ApiClass type to map to a YClazz.
         */
        val kotlinClasses = reflections.getTypesAnnotatedWith(ApiClass::class.java).map {
            (toYType(it.kotlin, reflections) as YClazz).also { yClass ->
                it.getAnnotation(ApiJsDocIgnore::class.java)?.let { yClass.description = "\$ignore" }
                    ?: run { it.getAnnotation(ApiDoc::class.java)?.let { yClass.description = it.value.trimMargin() } }
                yClass.since = it.getAnnotation(ApiSince::class.java)?.value
                // Must be set before enableExtensionPropertiesSearch below, which reads it.
                yClass.isIgnoreInJs = it.getAnnotation(ApiJsIgnore::class.java) != null
                yClass.isIgnoreInVisual = it.getAnnotation(ApiVisualIgnore::class.java) != null
                yClass.visualAttributes = it.getAnnotation(ApiVisualAttributes::class.java)?.value
                yClass.allowNoMembers = it.getAnnotation(ApiClass::class.java)?.allowNoMembers ?: false
                // Elvis binds tighter than &&, so this is (ApiClass present and search not
                // disabled) and not abstract and not ignored in JS; a concrete, visible class with
                // default settings gets true, an abstract one gets false.
                yClass.enableExtensionPropertiesSearch = it.getAnnotation(ApiClass::class.java)
                    ?.let { apiClass ->
                        // without an ApiClass annotation the search stays disabled
                        !apiClass.disableExtensionPropertiesSearch
                    } ?: false
                    // no extension properties search for abstract classes
                    && if (!it.kotlin.isAbstract) true else false
                    // no extension properties search if ignored in js
                    && if (!yClass.isIgnoreInJs) true else false
            }
        }.toList()
        logger.info(AdditionalMembersProvidersKotlinMembersClosure2)
        /**
         * Passes this provider along with the classes and the two per-type maps.
         */
        return AdditionalMembersProvidersKotlinMembersClosure3(kotlinClasses, propertiesPerClass, methodsPerClass, this)
    }

    /**
     * Prefers the extension receiver over the instance receiver and erases generics; a top-level
     * non-extension function throws.
     */
    private fun getInstanceOrExtensionReceiverClass(function: KFunction<*>) =
        (function.extensionReceiverParameter ?: function.instanceParameter)?.let { it.type.jvmErasure } ?: throw IllegalArgumentException("$function has neither instanceParameter nor extensionReceiverParameter")

    /**
     * Covers the two project package prefixes plus the classpath entry containing XdEnumEntity,
     * with scanners for annotated methods, annotated types and subtypes.
     */
    private fun initReflections(): Reflections {
        return Reflections(
            ConfigurationBuilder()
                .forPackage("jetbrains.youtrack", javaClass.classLoader)
                .forPackage("jetbrains.charisma", javaClass.classLoader)
                .addUrls(ClasspathHelper.forClass(XdEnumEntity.Companion::class.java, javaClass.classLoader))
                .addScanners(Scanners.MethodsAnnotated, Scanners.TypesAnnotated, Scanners.SubTypes)
        )
    }

    /**
     * Returns the Kotlin functions marked with the given annotation,
     * except those declared in classes annotated with ApiClass.
     */
    private fun scanForMarkedMethods(reflections: Reflections, annotation: KClass<out Annotation>): List<KFunction<*>> {
        // Methods declared in ApiClass types are dropped here because toYType picks them up
        // through getMethods when the class itself is converted.
        return reflections.getMethodsAnnotatedWith(annotation.java)
            .filter { it.declaringClass.getAnnotation(ApiClass::class.java) == null }
            .map {
                // kotlinFunction is null for the getter of a top-level property, so the fallback
                // searches the file's package facade for the property whose getter is this Java
                // method; any other miss throws.
                it.kotlinFunction
                    // the getter of a top-level extension property marked with @get:ApiMethod
                    ?: (Reflection.getOrCreateKotlinPackage(it.declaringClass) as KDeclarationContainer).members
                        .filterIsInstance<KProperty<*>>().map { property -> property.getter }.firstOrNull { getter -> getter.javaMethod == it }
                    ?: throw IllegalArgumentException("Invalid method ${it.name}. Only Kotlin functions can be marked as API method")
            }
    }

    /**
     * Yields one YField per access entry. Example: access [WORKFLOW R] becomes [WORKFLOW R, PLUGIN
     * R], giving two read-only fields, one in the WORKFLOW domain and one in IMPORT.
     */
    internal fun getYField(yField: KProperty<*>): List<YField> {
        // Throws if the property has no ApiProperty; kotlinMembers filters for it beforehand.
        val attribute = yField.annotations.filterIsInstance<ApiProperty>().firstOrNull()!!
        // Empty dbName or name in the annotation fall back to the Kotlin property name.
        val dbName = attribute.dbName.takeIf { it.isNotEmpty() } ?: yField.name
        val name = attribute.name.takeIf { it.isNotEmpty() } ?: yField.name
        logger.trace(AdditionalMembersProvidersYFieldClosure(yField, name, dbName))
        val access = attribute.access.map { AccessData(it.scope, it.access) }

        // without a plugin access entry the field is exposed to plugins with its workflow access
        val accesses = if (access.any { it.scope == ApiScope.PLUGIN }) {
            access
        } else {
            // Throws NoSuchElementException when access has neither a PLUGIN nor a WORKFLOW entry,
            // including an empty access list.
            val workflowOnly = access.first { it.scope == ApiScope.WORKFLOW }
            access + AccessData(ApiScope.PLUGIN, workflowOnly.access)
        }

        return accesses.map {
            val type = toYTypeReference(yField.returnType, yField)
            // Only the PLUGIN scope maps to the IMPORT domain; every other scope maps to WORKFLOW.
            val domain = if (it.scope == ApiScope.PLUGIN) {
                AccessControlDomain.IMPORT.name
            } else {
                AccessControlDomain.WORKFLOW.name
            }

            YField(name, domain, type).apply {
                // Read-only only for exactly Access.R; any other access value leaves the field
                // writable.
                this.isReadOnly = it.access == Access.R
                copyPropertiesFrom(yField)
                this.dbName = dbName
            }
        }
    }

    /**
     * Pairs a scope with its access level so the implicit plugin entry can be appended beside the
     * declared ones.
     */
    private data class AccessData(val scope: ApiScope, val access: Access)

    /**
     * Enum elements always reference their own enum type with exactly-one cardinality.
     */
    private fun toYEnumElement(property: KProperty<*>, type: YEnum, xdEntityType: XdEntityType<*>) =
        YEnumElement(
            property.name,
            YTypeReference(type.name, YCardinality.get_1()),
            property,
            xdEntityType
        ).also { yet ->
            yet.description = property.annotations.filterIsInstance<ApiDoc>().firstOrNull()?.value?.trimMargin()
            /**
             * Sets description again, so ApiJsDocIgnore on the property or its getter and the
             * placeholder text apply here.
             */
            yet.copyPropertiesFrom(property)
        }

    internal fun getYMethod(method: KFunction<*>): YMethod {
        val annotation = method.annotations.filterIsInstance<ApiMethod>().firstOrNull()
        val receiverKClass = getInstanceOrExtensionReceiverClass(method)
        // Functions declared on an XdEntityType object, such as an entity's companion, become
        // static or constructor members and keep that object as receiver.
        val isInsideEntityTypeDeclaration = receiverKClass.isSubclassOf(XdEntityType::class)
        val receiver = if (isInsideEntityTypeDeclaration) {
            getEntityTypeObject(receiverKClass)
        } else {
            null
        }

        // Example: a function named new in the companion of an entity whose entityType is Issue
        // becomes a CONSTRUCTOR named Issue.
        val methodType = if (isInsideEntityTypeDeclaration && method.name == "new") {
            MethodType.CONSTRUCTOR
        } else if (isInsideEntityTypeDeclaration) {
            MethodType.STATIC
        } else {
            MethodType.INSTANCE
        }
        val name = if (methodType == MethodType.CONSTRUCTOR) {
            getEntityTypeName(receiverKClass)
        } else annotation?.name?.takeIf { it.isNotEmpty() } ?: method.javaMethod?.name ?: method.name
        logger.trace(AdditionalMembersProvidersYMethodClosure(method, methodType))

        return YMethod(name, methodType, method, receiver).apply {
            // Listing PLUGIN among the scopes selects IMPORT; no annotation or no PLUGIN scope
            // selects WORKFLOW.
            domain = (if ((annotation?.scopes ?: emptyArray()).contains(ApiScope.PLUGIN))
                AccessControlDomain.IMPORT
            else
                AccessControlDomain.WORKFLOW).name
            this.returnTypeRef = toYTypeReference(method.returnType, method)
            returnValueDescription = method.annotations.filterIsInstance<ApiDocReturns>().firstOrNull()?.value ?: "TODO documentation missing"
            this.isAcceptsJson = method.annotations.any { it is ApiJsAcceptsJson }
            // valueParameters excludes the instance and extension receivers, so only
            // caller-supplied arguments appear.
            this.parameters = method.valueParameters.map(::getYParameter)
            copyPropertiesFrom(method)
        }
    }

    /**
     * Fills the documentation and visibility flags shared by fields, methods and enum elements
     * from the element's annotations.
     */
    private fun YMember.copyPropertiesFrom(annotated: KAnnotatedElement) {
        // For properties, an ApiJsDocIgnore on the getter, from the @get: use-site target, is
        // checked before the property's own annotations.
        val getterAnnotation = (annotated as? KProperty<*>)?.getter?.annotations?.filterIsInstance<ApiJsDocIgnore>()?.firstOrNull()
            ?: annotated.annotations.filterIsInstance<ApiJsDocIgnore>().firstOrNull()
        // Precedence is the "$ignore" marker, then the ApiDoc text with its margin trimmed, then
        // the placeholder text.
        this.description = getterAnnotation?.let { "\$ignore" }
            ?: annotated.annotations.filterIsInstance<ApiDoc>().firstOrNull()?.value?.trimMargin()
            ?: "TODO documentation missing"
        this.isIgnoreInJs = annotated.annotations.any { it is ApiJsIgnore }
        this.isIgnoreInVisual = annotated.annotations.any { it is ApiVisualIgnore }
        this.visualAttributes = annotated.annotations.filterIsInstance<ApiVisualAttributes>().firstOrNull()?.value
        this.since = annotated.annotations.filterIsInstance<ApiSince>().firstOrNull()?.value
    }

    /**
     * Builds a type reference; iterables and queries refer to their element type with 0..N cardinality.
     */
    private fun toYTypeReference(type: KType, annotated: KAnnotatedElement): YTypeReference {
        // Example: List<String>? is multi with element String, giving "string" with 0..N, since
        // the multi check comes before nullability; Int? gives "int" with 0..1.
        val isMulti = type.jvmErasure.isSubclassOf(Iterable::class) || type.jvmErasure.isSubclassOf(XdQuery::class)
        val kotlinClass = if (isMulti)
            // A star projection has a null argument type, so !! throws for types such as List<*>.
            type.arguments.first().type!!.jvmErasure
        else
            type.jvmErasure

        logger.trace(AdditionalMembersProvidersToYTypeReferenceClosure(type, isMulti))

        // Called without Reflections, so only the type name is needed and no members are
        // collected.
        val yType = toYType(kotlinClass)
        // ApiMpsType may only retag a type that maps to "long"; its typeName then replaces that
        // name.
        val sonderTypeAnnotation = annotated.annotations.filterIsInstance<ApiMpsType>().firstOrNull()
        val typeName = if (sonderTypeAnnotation == null)
            yType.name
        else if (yType.name != "long")
            throw IllegalArgumentException("Can not correctly process $annotated: @ApiMpsType can annotate only something of type long")
        else
            sonderTypeAnnotation.value.typeName

        return YTypeReference(
            typeName,
            if (isMulti)
                YCardinality.get_0_N()
            else if (type.isMarkedNullable)
                YCardinality.get_0_1()
            else
                YCardinality.get_1()
        )
    }

    /**
     * Branch order matters: XdEnumEntity is itself an XdEntity subclass, so it must be tested
     * before the general entity branch.
     */
    private fun toYType(kc: KClass<*>, reflections: Reflections? = null): YType {
        logger.trace(AdditionalMembersProvidersToYTypeClosure(kc))
        return when {
            kc.isSubclassOf(XdEnumEntity::class) -> {
                val companion = kc.companionObjectInstance as XdEntityType<*>
                YEnum(companion.entityType).also { ye ->
                    logger.trace(AdditionalMembersProvidersToYTypeClosure2x1(kc, ye))
                    if (reflections != null) {
                        val companionClass = kc.companionObject!!
                        // Enum values are the companion properties whose type is the enum class
                        // itself; other companion properties are skipped.
                        val memberProperties = companionClass.declaredMemberProperties.filter { it.returnType.classifier == kc }
                        ye.addMembers(memberProperties.map { toYEnumElement(it, ye, kc.companionObjectInstance as XdEntityType<*>) } + getMethods(kc))
                    }
                }
            }

            // XdEntity itself has to be matched before its subclasses
            kc.isSubclassOf(XdEntity::class) && kc.isSuperclassOf(XdEntity::class) -> YPrimitiveType(
                "BaseEntity"
            )
            kc.isSubclassOf(XdEntity::class) -> {
                val companion = kc.companionObjectInstance as XdEntityType<*>
                YClazz(companion.entityType).also { clazz ->
                    logger.trace(AdditionalMembersProvidersToYTypeClosure3x1(kc, clazz))
                    if (reflections != null) {
                        clazz.addMembers(getMethods(kc))
                    }
                }
            }

            else -> {
                // Anonymous and local classes have no simple name and throw here.
                val sn = kc.simpleName ?: throw IllegalArgumentException("Type has not simple name")
                // Matching is by simple name only, so any class named String or Long maps to the
                // primitive; for example Long becomes "long", which toYTypeReference checks for
                // ApiMpsType.
                when (sn) {
                    "Period", "String", "Int", "Long", "Float", "Boolean" -> YPrimitiveType(sn.lowercase())
                    "Any" -> YPrimitiveType("Object")
                    "Unit", "Void" -> YPrimitiveType("void")
                    "InputStream" -> YPrimitiveType("blob")
                    else -> YType(sn)
                }
            }
        }
    }

    private fun getMethods(kc: KClass<*>): List<YMethod> {
        val declaredMethods = kc.declaredMemberFunctions

        val getterMethods = kc.declaredMemberProperties.map { it.getter }

        return (declaredMethods + getterMethods).filter { function -> function.annotations.any { it is ApiMethod } }
            .map {
                getYMethod(it)
            }
    }

    private fun getEntityTypeName(kc: KClass<*>): String = getEntityTypeObject(kc).entityType

    /**
     * Entities resolve through their companion object and entity type objects through their
     * singleton instance; a non-object XdEntityType subclass has a null instance and the cast
     * fails.
     */
    private fun getEntityTypeObject(kc: KClass<*>): XdEntityType<*> = when {
        kc.isSubclassOf(XdEntity::class) -> kc.companionObjectInstance as XdEntityType<*>
        kc.isSubclassOf(XdEntityType::class) -> kc.objectInstance as XdEntityType<*>
        else -> throw IllegalArgumentException("Can not retrieve entity type of $kc")
    }

    private fun getYParameter(parameter: KParameter): YMethodParameter {
        // Elvis binds looser than +, so the ApiSince suffix is appended only to ApiDoc or
        // placeholder text; an ApiSince value v adds " Available since v." and "$ignore" stays
        // bare.
        val description = parameter.annotations.filterIsInstance<ApiJsDocIgnore>().firstOrNull()?.let { "\$ignore" } ?: run {
            parameter.annotations.filterIsInstance<ApiDoc>().firstOrNull()?.value?.trimMargin() ?: "TODO documentation missing"
        } + (parameter.annotations.filterIsInstance<ApiSince>().firstOrNull()?.value?.prependIndent(" Available since ")?.plus(".") ?: "")
        // Unnamed parameters throw; the remaining arguments give the optional flag, an ApiJsType
        // override and the visual attributes, each absent when not annotated.
        return YMethodParameter(
            parameter.name ?: throw IllegalArgumentException("Unnamed parameter met"),
            toYTypeReference(parameter.type, parameter),
            description,
            parameter.annotations.any { it is ApiJsOptional },
            parameter.annotations.filterIsInstance<ApiJsType>().firstOrNull()?.value,
            parameter.annotations.filterIsInstance<ApiVisualAttributes>().firstOrNull()?.value
        )
    }
}
