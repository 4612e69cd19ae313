/*
 * Exposes one persistent TransientEntity to sandboxed scripts. Field reads, writes, change
 * tracking and access checks all go through a PropertyValueResolver looked up by entity type and
 * field name. Reads, writes and method calls first run checkIfSecured on the entity. Instance,
 * static and constructor calls all go through the companion's invoke: it picks a YMethod from the
 * entity type's YClazz in the current control domain, converts the arguments, calls the method,
 * strips deleted, draft and secured results, and wraps the outcome back into a polyglot Value.
 */
package jetbrains.youtrack.scripts.wrappers

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.main.mapLazy
import jetbrains.charisma.persistent.permissions
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.IterableDecorator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.scripts.wrappers.EntityWrapper
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.scripts.access.checkIfSecured
import jetbrains.youtrack.scripts.access.isSecuredEntity
import jetbrains.youtrack.scripts.meta.MethodType
import jetbrains.youtrack.scripts.meta.YCardinality
import jetbrains.youtrack.scripts.meta.YClazz
import jetbrains.youtrack.scripts.meta.YEnumElement
import jetbrains.youtrack.scripts.meta.YMethod
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.persistent.getExternalId
import jetbrains.youtrack.scripts.persistent.operationMode
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.persistent.setExternalId
import jetbrains.youtrack.scripts.persistent.unwrap
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.getWrapper
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.query
import org.apache.commons.lang3.ClassUtils
import org.graalvm.polyglot.Value
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Each wrapper holds exactly one entity. Equality and hashing are delegated to that entity, so two
 * wrappers of the same entity compare equal.
 */
open class PersistentEntityWrapper(
    protected var iterableWrapperFactory: IterableWrapperFactory,
    override val entity: TransientEntity
) : EntityWrapper {
    /**
     * This class never assigns these two fields. While both are null, equals never matches an
     * EnumReference, and toString falls back to the entity's id string.
     */
    var entityStringValue_en: String? = null
    var entityStringValue_l10n: String? = null

    @PluginSandbox
    open fun isNew(): Boolean = EntityOperations.isNew(entity)

    @PluginSandbox
    open fun isRemoved(): Boolean = EntityOperations.isRemoved(entity)

    @get:PluginSandbox
    val entityType: String
        get() = entity.type

    /**
     * Field names come from allFields of the entity type's YClazz. If no YClazz exists for the
     * current control domain, this throws rather than returning an empty list.
     */
    fun getAccessibleProperties(): Iterable<String> {
        val yClass = getYClass()
        return yClass.allFields.map { it.name }
    }

    fun getAccessibleMethods(): Iterable<String> {
        val yClass = getYClass()
        return yClass.allMethods.map { it.name }
    }

    @PluginSandbox
    fun delete() {
        EntityOperations.remove(entity)
    }

    /**
     * The script value is unwrapped by the same resolver that reads the field, so a wrapper or
     * Value passed in is compared against the stored representation, not against the wrapper
     * object.
     */
    @PluginSandbox
    fun fieldEquals(fieldName: String, value: Any?): Boolean =
        this[fieldName] == getPropertyValueResolver(fieldName).unwrap(value)

    /**
     * Returns false for an unchanged field even when its current value equals the argument,
     * because the old value is consulted only after a change.
     */
    @PluginSandbox
    fun fieldWasEqual(fieldName: String, value: Any?): Boolean =
        isChanged(fieldName) && getOldValue(fieldName) == getPropertyValueResolver(fieldName).unwrap(value)

    @PluginSandbox
    fun added(fieldName: String): Any? = getPropertyValueResolver(fieldName).getAddedLinks(entity)

    @PluginSandbox
    fun removed(fieldName: String): Any? = getPropertyValueResolver(fieldName).getRemovedLinks(entity)

    /**
     * Old values are checked for secured access like current reads, while isChanged, added and
     * removed are not.
     */
    @PluginSandbox
    fun getOldValue(fieldName: String): Any? {
        entity.checkIfSecured()
        return getPropertyValueResolver(fieldName).getOldValue(entity)
    }

    @PluginSandbox
    fun isChanged(fieldName: String): Boolean = getPropertyValueResolver(fieldName).isChanged(entity)

    /**
     * Both conditions must hold: the field changed in this transaction and its current value now
     * equals the argument.
     */
    @PluginSandbox
    fun becomes(fieldName: String, value: Any?): Boolean =
        isChanged(fieldName) && fieldEquals(fieldName, value)

    @PluginSandbox
    fun canBeReadBy(fieldName: String, user: Any): Boolean = isAccessible(fieldName, user, false)

    @PluginSandbox
    fun canBeWrittenBy(fieldName: String, user: Any): Boolean = isAccessible(fieldName, user, true)

    /**
     * Read and write checks share this path and differ only in the writeAccess flag passed to the
     * resolver.
     */
    private fun isAccessible(fieldName: String, user: Any?, writeAccess: Boolean): Boolean {
        return getPropertyValueResolver(fieldName).isAccessible(entity, unwrapUser(user), writeAccess)
    }

    /**
     * The user argument is unwrapped with the resolver for User entities. Any other entity type
     * fails the require with a message that names its actual type.
     */
    private fun unwrapUser(wrappedUser: Any?): Entity {
        val userValueResolver =
            valueResolveUtil.getEntityValueResolver(iterableWrapperFactory, XdUser.entityType, false)
        val user = userValueResolver.unwrap(wrappedUser) as Entity
        require(EntityOperations.equals(user, null) || DnqUtils._instanceOf(user, "User")) {
            "'user' is an entity of type " + user.type + ", should be of type User"
        }
        return DnqUtils.cast(user, "User")!!
    }

    @PluginSandbox
    open operator fun invoke(methodName: String): Any? {
        return doInvoke(methodName)
    }

    @PluginSandbox
    open operator fun invoke(methodName: String, vararg params: Any?): Any? {
        return doInvoke(methodName, *params)
    }

    /**
     * The instance supplier returns null here because, for instance methods, the entity itself is
     * appended to the argument list inside the companion invoke.
     */
    private fun doInvoke(methodName: String, vararg params: Any?): Any? {
        entity.checkIfSecured()
        return Companion.invoke(
            entity, MethodInfo(entity.type, methodName, MethodType.INSTANCE), iterableWrapperFactory,
            { null },
            *params
        )
    }

    /**
     * A missing value for a field whose declared type is primitive is replaced from NULL_VALUES.
     * For example, an unset boolean field reads as false and an unset int as 0. Other primitive
     * types miss the map and still return null.
     */
    @PluginSandbox
    open operator fun get(name: String): Any? {
        entity.checkIfSecured()
        val value = getPropertyValueResolver(name).get(entity)
        if (value == null) {
            val clazz = findYClazzOrNull(entityType)
            val field = clazz?.findField(name)
            if (field != null && field.type is YPrimitiveType) {
                return NULL_VALUES[field.type.name]
            }
        }
        return value
    }

    @PluginSandbox
    fun has(fieldName: String): Boolean = getPropertyValueResolver(fieldName).has(entity)

    /**
     * Fields marked read-only are rejected with a localized message before any resolver is
     * consulted. Fields not declared on the YClazz are not rejected here; the resolver lookup
     * decides whether they can be set. Returning this lets scripts chain assignments.
     */
    @PluginSandbox
    open operator fun set(fieldName: String, value: Any?): PersistentEntityWrapper {
        entity.checkIfSecured()
        val field = findYClazz(entityType).findField(fieldName)
        if (field != null && field.isReadOnly) {
            throw IllegalArgumentException(
                LocalizationObject("EntityWrapper.Can_t_set_field_{0}", fieldName).localizedMessage
            )

        }
        getPropertyValueResolver(fieldName).set(entity, value)
        return this
    }

    /**
     * Turns a missing resolver into a LocalizedLogicException. The message comes from the
     * overridable getPropertyNotFoundLocalizedMessage.
     */
    protected fun getPropertyValueResolver(fieldName: String): PropertyValueResolver {
        return getPropertyValueResolverNullable(fieldName)
            ?: throw LocalizedLogicException(getPropertyNotFoundLocalizedMessage(fieldName))
    }

    /**
     * Open so subclasses can supply resolvers for names this lookup does not know; the null filter
     * argument asks for the plain entity-type lookup.
     */
    protected open fun getPropertyValueResolverNullable(fieldName: String): PropertyValueResolver? {
        return valueResolveUtil.getPropertyValueResolver(
            iterableWrapperFactory,
            null,
            entity.type,
            fieldName
        )
    }

    protected open fun getPropertyNotFoundLocalizedMessage(fieldName: String): LocalizationObject {
        return LocalizationObject("EntityWrapper.Can_not_resolve_property_{0}_{1}", entity.type, fieldName)
    }

    /**
     * An EnumReference matches when its value equals, ignoring case, either the English or the
     * localized string value. Example: an EnumReference with value "major" equals a wrapper whose
     * entityStringValue_en is "Major". Any other argument is unwrapped and compared entity to
     * entity.
     */
    @PluginSandbox
    override fun equals(other: Any?): Boolean {
        val valueResolver = valueResolveUtil.getValueResolver(iterableWrapperFactory)
        val unwrappedOther = valueResolver.unwrap(other)
        if (unwrappedOther is EnumReference) {
            val otherEnumValue = unwrappedOther.value
            if (entityStringValue_en != null && otherEnumValue.equals(entityStringValue_en, ignoreCase = true)) {
                return true
            }
            return entityStringValue_l10n != null && otherEnumValue.equals(entityStringValue_l10n, ignoreCase = true)
        }
        return entity == unwrappedOther
    }

    @PluginSandbox
    override fun toString(): String {
        entity.checkIfSecured()
        return entityStringValue_l10n ?: entity.toIdString()
    }

    @PluginSandbox
    override fun hashCode(): Int = entity.hashCode()

    @PluginSandbox
    open fun hasProperty(name: String): Boolean {
        return getYClass().findField(name) != null
    }

    /**
     * Walks up the superClass chain, checking allMethods at each level, and stops at the first
     * class that declares the name.
     */
    @PluginSandbox
    open fun hasMethod(name: String): Boolean {
        var cur: YClazz? = getYClass()
        while (cur != null) {
            if (cur.allMethods.any { it.name == name }) {
                return true
            }
            cur = cur.superClass
        }
        return false
    }

    @PluginSandbox
    fun getExternalIdForCurrentConfiguration(): String? =
        entity.getExternalId()

    @PluginSandbox
    fun setExternalIdForCurrentConfiguration(id: String?) {
        entity.setExternalId(id)
    }

    /**
     * Fails with an error when the entity type has no YClazz in the current control domain.
     */
    private fun getYClass(): YClazz {
        return PersistentEntityWrapper.findYClazz(entityType)
    }

    companion object {

        /**
         * Constructors are looked up as methods named after the entity type itself. The wrapper
         * factory is taken from scriptingContextHolder, so a scripting context must be active on
         * the calling thread.
         */
        @PluginSandbox
        @JvmStatic
        fun invokeConstructor(entityType: String, vararg params: Any?): Any? {
            return invoke(
                null,
                MethodInfo(entityType, entityType, MethodType.CONSTRUCTOR),
                scriptingContextHolder.get() as IterableWrapperFactory,
                {
                    getImplementingClass(entityType)
                },
                *params
            )
        }

        /**
         * Static calls resolve methodName among the STATIC methods of the entity type's YClazz and
         * pass no entity to invoke.
         */
        @PluginSandbox
        @JvmStatic
        fun invokeStatic(entityType: String, methodName: String, vararg params: Any?): Any? {
            return invoke(
                null,
                MethodInfo(entityType, methodName, MethodType.STATIC),
                scriptingContextHolder.get() as IterableWrapperFactory,
                {
                    getImplementingClass(entityType)
                },
                *params
            )
        }

        /**
         * The named field must be a YEnumElement, otherwise the cast throws. The element entity is
         * wrapped in the base class, not through the type-specific wrap.
         */
        @PluginSandbox
        @JvmStatic
        fun getEnumElement(
            entityType: String,
            elementName: String,
            iterableWrapperFactory: IterableWrapperFactory
        ): PersistentEntityWrapper {
            val enumElement = findYClazz(entityType).findField(elementName)
            val enumEntity = getEnumElement(enumElement as YEnumElement)
            return PersistentEntityWrapper(iterableWrapperFactory, enumEntity as TransientEntity)
        }

        /**
         * The YClazz is resolved per call against operationMode's current control domain, so the
         * same entity type can yield different metadata in different domains.
         */
        private fun findYClazz(entityType: String): YClazz {
            val domain = operationMode.currentControlDomain
            val yClass: YClazz? = customFieldsAccessControl.getYClazz(entityType, domain)
            return yClass ?: error("No YClass found for $entityType")
        }

        private fun findYClazzOrNull(
            entityType: String
        ): YClazz? {
            val domain = operationMode.currentControlDomain
            val yClass: YClazz? = customFieldsAccessControl.getYClazz(entityType, domain)
            return yClass
        }

        /**
         * Default values that get returns for unset primitive fields, keyed by the primitive type
         * name.
         */
        private val NULL_VALUES: Map<String, Any> = mapOf("boolean" to false, "int" to 0)

        /**
         * Iterables are filtered eagerly into a new list with secured elements removed. A single
         * secured result becomes null. Everything else passes through unchanged.
         */
        private fun hideSecuredEntities(invocationResult: Any?): Any? {
            if (invocationResult is Iterable<*>) {
                return invocationResult.filter { !it.isSecuredEntity }
            } else if (invocationResult.isSecuredEntity) {
                return null
            }
            return invocationResult
        }

        /**
         * Order of steps: select a YMethod and its arguments, convert each argument with a
         * resolver for its declared type, append the entity for instance calls, dispatch,
         * post-process issue results, hide secured entities, then wrap.
         */
        private fun invoke(
            entity: Entity?,
            methodInfo: MethodInfo,
            iterableWrapperFactory: IterableWrapperFactory,
            instance: () -> Any?,
            vararg params: Any?
        ): Any? {

            // Counts the JSON members whose value fits the declared type of the parameter with the
            // same name. Primitive types are checked by assignability of the unwrapped host class,
            // and entity types by comparing the "$$type" member ignoring case. Keys with no
            // matching parameter never count.
            fun countParamsWithCorrectTypeForJson(params: Value, method: YMethod): Int {
                return params.memberKeys.count {
                    val value = params.getMember(it) ?: return@count false
                    val parameter = method.parameters.firstOrNull { field -> field.name == it }
                    val requiredParamType = parameter?.typeReference?.type ?: return@count false
                    if (requiredParamType is YPrimitiveType) {
                        val unwrappedValue = value.unwrap() ?: return@count false
                        return@count requiredParamType.typeClass!!.isAssignableFrom(unwrappedValue::class.java)
                    } else if (requiredParamType is YClazz) {
                        return@count requiredParamType.name.equals(value.getMember("\$\$type")?.toString(), true)
                    }
                    false
                }
            }

            // Positional counterpart of the JSON count. It assumes the method has exactly as many
            // parameters as there are arguments, which the arity filter below guarantees. Null
            // arguments never count. An entity-typed parameter counts a Value with matching
            // "$$type", or a PersistentEntityWrapper whose entityType equals the class name.
            fun countParamsWithCorrectTypeFor(method: YMethod): Int {
                var count = 0
                params.forEachIndexed { index, param ->
                    if (param != null) {
                        val requiredParamType = method.parameters[index].typeReference.type
                        if (requiredParamType is YPrimitiveType) {
                            if (requiredParamType.typeClass!!.isAssignableFrom(param::class.java)) {
                                count++
                            }
                        } else if (requiredParamType is YClazz) {
                            if (param is Value &&
                                requiredParamType.name.equals(param.getMember("\$\$type")?.toString(), true)
                            ) {
                                count++
                            }
                            if (param is PersistentEntityWrapper && requiredParamType.name == param.entityType) {
                                count++
                            }
                        }
                    }
                }
                return count
            }

            // A single Value or Map argument is first tried as named parameters against methods
            // that accept JSON. If there are no such methods, it falls through to positional
            // matching as one ordinary argument.
            fun findYMethodWithParams(): MethodWithInvocationParams {
                var yMethod: YMethod? = null

                if (params.size == 1 && (params[0] is Value || params[0] is Map<*, *>)) {
                    val methods =
                        findYClazz(methodInfo.entityType).findMethods(methodInfo.methodName, methodInfo.methodType)
                            .filter { it.isAcceptsJson }

                    // A candidate qualifies only if every non-optional parameter name is a key.
                    // Among qualifying candidates, the one matching the most keys wins. Example:
                    // keys {summary, project} pick a method with parameters (summary, project,
                    // description) over one with just (summary), since 2 > 1. On equal key counts,
                    // a later candidate replaces the current one only if it has strictly more
                    // correctly typed members.
                    if (methods.isNotEmpty()) {
                        val paramsJsonObject = Value.asValue(params[0])
                        val keySet = paramsJsonObject.memberKeys
                        val possibleParams: MutableList<List<String>> = mutableListOf()

                        var passingParamsCount = -1

                        methods.forEach { m ->
                            val requiredParameterNames =
                                m.parameters.filter { !it.isOptional }.map { it.name }
                            val paramNames = m.parameters.map { it.name }

                            val currentPassingParamsCount = paramNames.intersect(keySet).size
                            if (keySet.containsAll(requiredParameterNames) &&
                                (yMethod == null || currentPassingParamsCount > passingParamsCount)
                            ) {
                                passingParamsCount = currentPassingParamsCount
                                yMethod = m
                            }
                            if (keySet.containsAll(requiredParameterNames) &&
                                yMethod != null &&
                                currentPassingParamsCount == passingParamsCount &&
                                yMethod !== m
                            ) {
                                //calculate how much params have correct type
                                if (countParamsWithCorrectTypeForJson(
                                        paramsJsonObject,
                                        yMethod!!
                                    ) < countParamsWithCorrectTypeForJson(paramsJsonObject, m)
                                ) {
                                    yMethod = m
                                }
                            }

                            // Parameter lists are collected only while nothing has qualified. The
                            // error below is thrown only when nothing qualified, so it then lists
                            // every candidate.
                            if (yMethod == null) {
                                possibleParams.add(paramNames)
                            }
                        }

                        if (yMethod == null) {
                            throw LocalizedLogicException(
                                LocalizationObject(
                                    "PersistentEntityWrapper.Can_not_call_method_{0}_The_parameter_must_have_the_following_attributes_{1}",
                                    methodInfo.methodName,
                                    possibleParams.joinToString(", ") { it.toString() }
                                )
                            )
                        }

                        // Arguments are laid out in declared parameter order. A key absent from
                        // the object gives null, which is how optional parameters are left unset.
                        val prmtrs =
                            yMethod!!.parameters.map { paramsJsonObject.takeIf { value -> value.hasMember(it.name) }
                                ?.getMember(it.name) }.toTypedArray()
                        return MethodWithInvocationParams(
                            yMethod!!,
                            prmtrs.map { it?.unwrap() }.toTypedArray()
                        )
                    }
                }

                // Positional path: only methods with the same arity are considered. A single
                // candidate is taken without checking types. Otherwise the one with the most
                // correctly typed arguments wins, and because the sort is stable, ties keep
                // findMethods order.
                val methods = findYClazz(methodInfo.entityType).findMethods(methodInfo.methodName, methodInfo.methodType)
                    .filter { it.parameters.size == params.size }

                yMethod = if (methods.size == 1) {
                    methods.first()
                } else {
                    methods.sortedByDescending { countParamsWithCorrectTypeFor(it) }
                        .firstOrNull()
                        ?: throw UnsupportedOperationException("Can't find $methodInfo() with ${params.size} parameters")
                }

                // Polyglot Values are unwrapped to host objects; other arguments pass as given.
                return MethodWithInvocationParams(yMethod!!, params.map {
                    if (it is Value) {
                        it.unwrap()
                    } else it
                }.toTypedArray())
            }

            val methodWithParams = findYMethodWithParams()
            val yMethod = methodWithParams.yMethod
            val actualParams = methodWithParams.params

            // One extra slot is reserved when an entity is present, because instance calls carry
            // the entity as their last argument.
            val paramClasses = ArrayList<Class<*>?>(actualParams.size + (if (entity != null) 1 else 0))
            val paramValues = arrayOfNulls<Any>(actualParams.size + (if (entity != null) 1 else 0))
            val valueResolver = valueResolveUtil
            // Each argument is converted by the resolver for its declared parameter type.
            // Iterables are converted element by element into a list.
            actualParams.forEachIndexed { i, o ->
                val paramValueResolver = valueResolver.getTypedValueResolver(
                    iterableWrapperFactory,
                    yMethod.parameters[i].typeReference
                )
                paramClasses.add(paramValueResolver.type)
                if (o is Iterable<*>) {
                    paramValues[i] = o.map { paramValueResolver.unwrap(it) }
                } else {
                    paramValues[i] = paramValueResolver.unwrap(o)
                }
            }
            // the entity of an instance method is passed as the last parameter
            if (entity != null) {
                paramClasses.add(Entity::class.java)
                paramValues[actualParams.size] = entity
            }

            val receiver = yMethod.definedIn

            // A YMethod with a methodFunction gets the whole array, including any trailing entity.
            // Otherwise an instance call splits the trailing entity off as the receiver, while
            // static and constructor calls use ktReceiver as the receiver.
            try {
                var invocationResult =
                    if (yMethod.methodFunction != null) {
                        invokeMethodFunction(yMethod, paramValues)
                    } else {
                        if (yMethod.methodType == MethodType.INSTANCE)
                            invokeDeclaredInKT(
                                yMethod,
                                paramValues[paramValues.size - 1],
                                *paramValues.copyOf(paramValues.size - 1)
                            )
                        else
                            invokeDeclaredInKT(yMethod, yMethod.ktReceiver, *paramValues)
                    }

                // Issue-typed results are cleaned before returning. A single issue that is deleted
                // becomes null. A multi-valued result is requeried through excludeDraftsAndDeleted
                // when its first element is an Entity or an XdIssue. An empty or other iterable is
                // left as it is.
                if (invocationResult != null && yMethod.returnTypeRef.type.name == XdIssue.entityType) {
                    val returnTypeCardinality = setOf(YCardinality._0_1, YCardinality._1)
                    if (returnTypeCardinality.contains(yMethod.returnTypeRef.cardinality)) {
                        val issue = (invocationResult as Entity).toXd<XdIssue>()
                        if (issue.deleted) {
                            invocationResult = null
                        }
                    } else {
                        invocationResult = (invocationResult as? Iterable<*>)?.firstOrNull().let {
                            when (it) {
                                is Entity -> permissions.excludeDraftsAndDeleted(
                                    (invocationResult as Iterable<Entity>).asQuery(XdIssue)
                                ).asIterable()
                                is XdIssue ->
                                    permissions.excludeDraftsAndDeleted(
                                        if (invocationResult is Collection<*> && (invocationResult as Collection<*>).isEmpty()) XdIssue.emptyQuery() else
                                            XdIssue.all().query(IterableDecorator((invocationResult as Iterable<*>).filterNotNull()
                                                .map { (it as XdEntity).entity }))
                                    ).asIterable()
                                else -> invocationResult
                            }
                        }
                    }
                }
                // Secured entities are hidden after the issue filtering, so secured issues also
                // drop out of the result.
                invocationResult = hideSecuredEntities(invocationResult)

                // The result is wrapped by the generic value resolver and then into a polyglot
                // Value for the script.
                return valueResolver.getValueResolver(iterableWrapperFactory).wrap(invocationResult)
                    .let { Value.asValue(it) }
            } catch (e: InvocationTargetException) {
                if (e.targetException is RuntimeException) {
                    throw e.targetException
                }
                throw RuntimeException(e.targetException)
            } catch (e: Exception) {
                if (e is RuntimeException) throw e
                throw RuntimeException(e)
            }
        }

        /**
         * Picks the first public method with the same name and arity whose parameters, after
         * boxing primitives, accept the given types. For example, an int parameter accepts
         * Integer. If none fits, it throws NoSuchMethodException with a signature such as
         * "Cls.name(A, B)".
         */
        private fun getMethod(clazz: Class<*>, methodName: String, paramTypes: Array<Class<*>>): Method {
            for (curMethod in clazz.methods) {
                if (curMethod.name == methodName) {
                    val curParameters = curMethod.parameterTypes
                    if (curParameters.size == paramTypes.size) {
                        var matches = true
                        for (i in curParameters.indices) {
                            if (!ClassUtils.primitiveToWrapper(curParameters[i])
                                    .isAssignableFrom(ClassUtils.primitiveToWrapper(paramTypes[i]))
                            ) {
                                matches = false
                                break
                            }
                        }
                        if (matches) {
                            return curMethod
                        }
                    }
                }
            }
            val parameterList = StringBuilder()
            parameterList.append(clazz.name + "." + methodName + "(")
            parameterList.append(paramTypes.joinToString(", ") {
                it.name
            })
            parameterList.append(")")
            throw NoSuchMethodException(parameterList.toString())
        }

        /**
         * Returns the Class object of the entity type's metadata initializer, not an instance, and
         * only when that class is assignable to XdEntity. A missing metadata entry, a missing
         * initializer or a non-matching class each raise IllegalArgumentException.
         */
        internal fun getImplementingClass(entityType: String): Any {
            val metaData = valueResolveUtil.modelMetaData
                .getEntityMetaData(entityType) ?: throw IllegalArgumentException("No metadata found for $entityType")
            val staticMethodsAccessor = metaData.initializer ?: throw IllegalArgumentException("No initializer found for $entityType")
            val staticMethodsAccessorClass: Class<*> = staticMethodsAccessor.javaClass
            if (XdEntity::class.java.isAssignableFrom(staticMethodsAccessorClass)) {
                return staticMethodsAccessorClass
            }
            throw IllegalArgumentException(
                "Can not find accessible static methods for entity type "
                        + entityType + ". Can not determine implementing class."
            )
        }

        /**
         * toString renders as the method type's description followed by "EntityType.methodName",
         * and is used in the "Can't find" error.
         */
        private class MethodInfo(val entityType: String, val methodName: String, val methodType: MethodType) {
            override fun toString(): String {
                return methodType.description() + " " + entityType + "." + methodName
            }
        }

        /**
         * Pairs the chosen YMethod with its arguments, already unwrapped and in declared parameter
         * order.
         */
        private class MethodWithInvocationParams(val yMethod: YMethod, val params: Array<Any?>)

        /**
         * Calls the Kotlin backing function with the receiver as its first argument. For instance
         * calls, the receiver and any direct Entity arguments are converted to their XdEntity
         * wrappers, but entities inside iterables are not. For static and constructor calls,
         * arguments go through transformParam, which also converts entities nested in iterables.
         */
        private fun invokeDeclaredInKT(
            methodToInvoke: YMethod,
            receiver: Any?,
            vararg params: Any?
        ): Any? {
            val method = methodToInvoke.ktBackingElement as KFunction<*>
            return when (methodToInvoke.methodType) {
                MethodType.INSTANCE -> {
                    val paramValues = ArrayList<Any?>()
                    paramValues.add((receiver as Entity).getWrapper())
                    for (param in params) {
                        paramValues.add(if (param is Entity) param.getWrapper() else param)
                    }

                    val result = method.call(*paramValues.toTypedArray())
                    transformResult(result)
                }
                MethodType.STATIC, MethodType.CONSTRUCTOR -> {
                    val paramValues = ArrayList<Any?>()
                    paramValues.add(receiver)
                    for (param in params) {
                        paramValues.add(transformParam(param))
                    }

                    val result = method.call(*paramValues.toTypedArray())
                    transformResult(result)
                }
            }
        }

        /**
         * The function receives the full argument list, so instance methods find their entity as
         * the last element. Null results stay null.
         */
        private fun invokeMethodFunction(
            methodToInvoke: YMethod,
            params: Array<Any?>
        ): Any? {
            val result = methodToInvoke.methodFunction?.invoke(params.asList())
            if (result != null) return transformResult(result)
            return null
        }

        /**
         * Maps Kotlin-side results back to raw form: XdEntity becomes its entity, iterables are
         * mapped lazily element by element, and Unit becomes null.
         */
        internal fun transformResult(result: Any?): Any? {
            return when (result) {
                is XdEntity -> result.entity
                is Iterable<*> -> result.mapLazy { transformResult(it) }
                is Unit -> null
                else -> result
            }
        }

        /**
         * Eager, recursive inverse of transformResult for arguments: entities become XdEntity
         * wrappers, including those nested in iterables.
         */
        private fun transformParam(parameter: Any?): Any? {
            return when (parameter) {
                is Entity -> parameter.getWrapper()
                is Iterable<*> -> parameter.map { transformParam(it) }
                else -> parameter
            }
        }

        /**
         * The enum element is a Kotlin property read from ktReceiver. Its XdEntity value is
         * reduced to the underlying entity.
         */
        private fun getEnumElement(enumElemet: YEnumElement): Entity {
            val property =
                enumElemet.ktBackingElement as KProperty1<*, *>

            val xdEntity = property.call(enumElemet.ktReceiver) as XdEntity
            return xdEntity.entity
        }

        /**
         * Erasure gives this function and the XdEntity.wrap extension the same JVM signature, so
         * the JvmName keeps them apart.
         */
        @JvmName("wrapXdEntity")
        fun <T : XdEntity> wrap(entity: T, iterableWrapperFactory: IterableWrapperFactory): PersistentEntityWrapper = entity.wrap(iterableWrapperFactory)

        fun XdEntity.wrap(iterableWrapperFactory: IterableWrapperFactory): PersistentEntityWrapper =
            (entity as TransientEntity).wrap(iterableWrapperFactory)

        /**
         * Chooses the wrapper class by entity type: issues and articles get their dedicated
         * subclasses, and any other type gets the base wrapper.
         */
        fun TransientEntity.wrap(iterableWrapperFactory: IterableWrapperFactory): PersistentEntityWrapper = when (type) {
            XdIssue.entityType ->
                IssueWrapper(iterableWrapperFactory, this)
            XdArticle.entityType ->
                ArticleWrapper(iterableWrapperFactory, this)
            else -> PersistentEntityWrapper(iterableWrapperFactory, this)
        }
    }
}
