/*
 * Builds a per-domain catalogue of scripting type descriptions (primitive types and classes with
 * their fields and methods) from registered descriptions, provider contributions and the
 * persistent entity model, and turns project custom fields, field defaults and issue link
 * prototypes into script-facing descriptions. Setter injection collects providers and class
 * descriptions first; init() then resolves every described class for each domain, moves extension
 * methods onto their targets, prunes unused classes and locks the rest. Later lookups and custom
 * field creation read these caches, and most of them pass false for on-demand creation, so an
 * unknown type throws.
 */
package jetbrains.youtrack.scripts.ydata

import java.util.EnumMap
import java.util.TreeMap

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleCustomFieldDefaults
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.enumeration.multiEnumFieldType
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.ownedField.multiOwnedFieldType
import jetbrains.charisma.customfields.complex.ownedField.singleOwnedFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.getFields
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.access.ClassAccessControl
import jetbrains.youtrack.scripts.meta.YBundle
import jetbrains.youtrack.scripts.meta.YBundleCustomField
import jetbrains.youtrack.scripts.meta.YCardinality
import jetbrains.youtrack.scripts.meta.YClazz
import jetbrains.youtrack.scripts.meta.YCustomField
import jetbrains.youtrack.scripts.meta.YEnum
import jetbrains.youtrack.scripts.meta.YEnumElement
import jetbrains.youtrack.scripts.meta.YField
import jetbrains.youtrack.scripts.meta.YJavaType
import jetbrains.youtrack.scripts.meta.YLinkType
import jetbrains.youtrack.scripts.meta.YMember
import jetbrains.youtrack.scripts.meta.YMethod
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.meta.YProject
import jetbrains.youtrack.scripts.meta.YType
import jetbrains.youtrack.scripts.meta.YTypeReference

import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.size
import kotlinx.dnq.query.sortedBy

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("customFieldsAccessControl")
@LocalScoped
class CustomFieldsAccessControl {

    private val classAccessControl = HashMap<String, ClassAccessControl>()
    private val yClasses = HashMap<String, YClazz>()
    /**
     * Assigned only at the end of init(); calling createCustomField before that fails on this
     * uninitialised property.
     */
    lateinit var allowedBundleCustomFieldTypes: Set<BundleCustomFieldType<*, *>>

    /**
     * Shared by all domains; a TreeMap keeps the primitive types sorted by name.
     */
    private val primitiveTypes = TreeMap<String, YPrimitiveType>()
    /**
     * One name-to-class map per domain, each a TreeMap, so classes come out sorted by name and
     * filterRedundant visits them in that order.
     */
    private val classesPerDomain = EnumMap<AccessControlDomain, MutableMap<String, YClazz>>(AccessControlDomain::class.java)

    init {
        // Fills every domain up front, so later lookups in classesPerDomain find a map for any
        // domain value.
        AccessControlDomain.values().forEach { classesPerDomain[it] = TreeMap() }
    }

    val additionalFieldsProviders = ArrayList<AdditionalFieldsProvider>()
    private val additionalMethodsProviders = ArrayList<AdditionalMethodsProvider>()
    private val additionalPropertiesProviders = ArrayList<AdditionalPropertiesProvider>()

    /**
     * Workflow domain with primitives included; for that domain primitives of the Java-type kind
     * are left out.
     */
    fun getYTypes() = getYTypes(AccessControlDomain.WORKFLOW, true)

    @Autowired(required = false)
    fun setAdditionalFieldsProviders(providers: List<AdditionalFieldsProvider>) {
        this.additionalFieldsProviders.addAll(providers)
    }

    @Autowired(required = false)
    fun setAdditionalMethodsProviders(providers: List<AdditionalMethodsProvider>) {
        this.additionalMethodsProviders.addAll(providers)
    }

    @Autowired(required = false)
    fun setAdditionalPropertiesProviders(providers: List<AdditionalPropertiesProvider>) {
        this.additionalPropertiesProviders.addAll(providers)
    }

    /**
     * A provider that implements both provider interfaces goes only into the properties list,
     * because the first matching check ends that iteration. Two descriptions with the same class
     * name, whether in one list or in different lists, throw.
     */
    @Autowired
    fun setMemberProvidersLists(memberProvidersLists: List<AdditionalMembersProvidersList>) {
        memberProvidersLists.forEach { providersList ->
            providersList.providers.forEach {
                if (it is AdditionalPropertiesProvider) { additionalPropertiesProviders.add(it); return@forEach }
                if (it is AdditionalMethodsProvider) { additionalMethodsProviders.add(it); return@forEach }
            }
            providersList.yClasses.forEach {
                yClasses.put(it.name, it)?.let { existing ->
                    throw IllegalStateException(existing.name + " class description already presents among YClasses")
                }
            }
        }
    }

    /**
     * The order matters: primitives must exist before classes resolve their type references, and
     * extension methods are moved before filterRedundant so that holder classes are already gone
     * and targets already carry their methods. Locking comes last for each domain.
     */
    @PostConstruct
    fun init() {
        YPrimitiveType.primitiveTypes.forEach { resolvePrimitiveType(it, true) }
        AccessControlDomain.values().forEach { acd ->
            yClasses.values.forEach { resolveClass(it.name, true, acd) }
            handleExtensionMethods(classesPerDomain[acd])
            filterRedundant(classesPerDomain[acd])
            classesPerDomain[acd]?.values?.forEach(YClazz::lock)
        }
        allowedBundleCustomFieldTypes = setOf(singleEnumFieldType, multiEnumFieldType, singleOwnedFieldType, multiOwnedFieldType, singleStateFieldType, singleVersionFieldType, multiVersionFieldType)
    }

    /**
     * A class counts as an extension holder when at least one of its methods extends a type other
     * than the class itself; all of its methods are then attached to their extended types in the
     * same domain, and the holder is dropped. A method whose target class is absent from this
     * domain is dropped with it.
     */
    private fun handleExtensionMethods(classes: MutableMap<String, YClazz>?) {
        classes ?: return
        val names: MutableSet<String> = HashSet()
        for (clazz in classes.values) {
            val methods = clazz.allMethods
            // Methods whose extended type names the class itself do not make it a holder, so such
            // a class stays as it is.
            if (!methods.any { it.extendedType?.let { it.typeName != clazz.name } ?: false }) {
                continue
            }
            if (methods.any { it.extendedType == null }) throw IllegalArgumentException("YClazz ${clazz.name} has both ordinary and extension methods")
            names.add(clazz.name)
            methods.forEach {
                val extendedType = it.extendedType!!
                it.definedIn = clazz
                val target = classes[extendedType.typeName]
                if (target != null) {
                    target.addMember(it)
                }
            }
        }
        // Removal waits until after the loop, because removing entries from the map while
        // iterating over its values would break the iteration.
        names.forEach(classes::remove)
    }

    /**
     * A null domain means workflow. The result lists primitives first and then classes, each group
     * in name order.
     */
    fun getYTypes(acd: AccessControlDomain?, includePrimitives: Boolean): List<YType> {
        val domain = acd ?: AccessControlDomain.WORKFLOW
        val classes = classesPerDomain[domain] ?: return emptyList()
        val types = ArrayList<YType>(primitiveTypes.size + classes.size)
        if (includePrimitives) {
            types.addAll(
                    if (domain == AccessControlDomain.WORKFLOW) primitiveTypes.values.filter { it !is YJavaType }
                    else primitiveTypes.values
            )
        }
        types.addAll(classes.values)
        return types
    }

    fun getYClazz(name: String, acd: AccessControlDomain?): YClazz? {
        val domain = acd ?: AccessControlDomain.WORKFLOW
        return classesPerDomain[domain]?.get(name)
    }

    fun getPrimitive(name: String) = primitiveTypes[name]

    /**
     * Normalises the name through getPrimitiveTypeName, returns the cached instance, and creates
     * one only when initIfRequired is set; otherwise an unknown name throws.
     */
    private fun resolvePrimitiveType(tName: String, initIfRequired: Boolean): YPrimitiveType {
        val typeName = YPrimitiveType.getPrimitiveTypeName(tName)
        if (primitiveTypes.containsKey(typeName)) return primitiveTypes[typeName]!!
        if (!initIfRequired) {
            throw IllegalStateException("Type $typeName wasn't load on startup")
        }
        return YPrimitiveType(typeName).apply {
            primitiveTypes[typeName] = this
        }
    }

    // on the first request the class is built for the domain and cached in classesPerDomain
    fun resolveClass(typeName: String, initIfRequired: Boolean, acd: AccessControlDomain): YClazz {
        // The fallback map is never reached in practice, since the init block fills every domain.
        val clazzTypes = classesPerDomain[acd] ?: HashMap()
        if (clazzTypes.containsKey(typeName)) return clazzTypes[typeName]!!
        if (!initIfRequired) {
            throw IllegalStateException("Class $typeName wasn't load on startup")
        }
        val initial = yClasses[typeName]
        val clazz = if (initial == null) {
            // no YClazz description exists for this type name
            YClazz(typeName)
        } else {
            val classMethods = initial.allMethods
            // Methods from providers registered for this type name are merged with the described
            // ones, and both go through the same domain filter.
            val extensionMethods = additionalMethodsProviders.filter { it.typeName == typeName }.flatMap {
                it.methods
            }

            // copy of the description, keeping enums as enums
            (if (initial is YEnum) YEnum(initial.name) else YClazz(initial.name)).apply {
                description = initial.description
                isIgnoreInJs = initial.isIgnoreInJs
                isIgnoreInVisual = initial.isIgnoreInVisual
                visualAttributes = initial.visualAttributes
                since = initial.since
                allowNoMembers = initial.allowNoMembers
                enableExtensionPropertiesSearch = initial.enableExtensionPropertiesSearch
                filterByDomain(classMethods + extensionMethods, acd)
                        .map {
                            // Each method is copied for this domain, so the same description
                            // yields separate YMethod objects per domain.
                            YMethod(it, acd.name)
                        }.let {
                            addMembers(it)
                        }
            }
        }
        // The class is cached before its fields, method types and superclass are resolved, so a
        // type that refers back to itself or to a class already being built finds this entry
        // instead of recursing forever.
        classesPerDomain[acd]?.let { it[typeName] = clazz }
        yClasses[typeName]?.let {
            // Fields are taken from the registered description, including for enum copies, and
            // pass through the domain filter and type resolution in prepareFields.
            clazz.addMembers(prepareFields(filterByDomain(it.allFields, acd), acd))
        }

        classAccessControl.getOrElse(typeName, { ClassAccessControl(typeName) }).let {
            if (!it.description.isNullOrEmpty()) clazz.description = it.description
        }
        val emd = DnqUtils.getModelMetaData().getEntityMetaData(typeName)
        additionalPropertiesProviders.forEach {
            if (it.typeName == typeName) {
                // Provider properties are matched only on their exact domain, so unlike
                // filterByDomain the import domain does not pick up workflow properties here.
                clazz.addMembers(prepareFields(it.properties.filter { p -> p.domain == acd.name }, acd))
            }
        }
        // Resolving method types can build further classes recursively, each cached in the same
        // domain map.
        clazz.allMethods.forEach { this.resolveMethodTypes(it, acd) }
        // The persistent entity's declared supertype wins; otherwise the parent node in the
        // Xodus-DNQ model is used, and with neither the class has no superclass.
        val superType = emd?.superType ?: XdModel.get(typeName)?.parentNode?.entityType?.entityType
        superType?.let {
            clazz.superClass = resolveClass(superType, true, acd)
        }
        return clazz
    }

    /**
     * Keeps members of the requested domain; the import domain also keeps workflow members. A
     * member whose domain string matches no enum constant makes valueOf throw.
     */
    private fun <T : YMember> filterByDomain(members: Iterable<T>, acd: AccessControlDomain): List<T> {
        return members.filter {
            AccessControlDomain.valueOf(it.domain).let { dom ->
                dom == acd || (acd == AccessControlDomain.IMPORT && dom == AccessControlDomain.WORKFLOW)
            }
        }
    }

    /**
     * Duplicates are dropped by equality first. Each type reference is resolved on the source
     * object before it is copied with the domain name, so the copy carries a resolved type.
     */
    private fun prepareFields(props: List<YField>, acd: AccessControlDomain): List<YField> {
        return props.distinct().map {
            resolveTypeReference(it.typeRef, acd)
            if (it is YEnumElement) YEnumElement(it, acd.name)
            else YField(it, acd.name)
        }
    }

    /**
     * Cardinality is exactly one when required and zero-or-one otherwise. With initTypeIfRequired
     * false, the primitive must already have been loaded in init().
     */
    fun toSimplePropertyTypeRef(required: Boolean, typeName: String, initTypeIfRequired: Boolean): YTypeReference {
        val type = resolvePrimitiveType(typeName, initTypeIfRequired)
        val cardinality = if (required) YCardinality.get_1() else YCardinality.get_0_1()
        return YTypeReference(type, cardinality)
    }

    /**
     * The target class is the entity type at the other end of the association. The association's
     * cardinality name must match a key in YCardinality.CONSTS, otherwise this throws.
     */
    private fun initAssociationField(aemd: AssociationEndMetaData, initTypeIfRequired: Boolean, acd: AccessControlDomain): YTypeReference {
        val type = aemd.oppositeEntityMetaData.type
        val yClazz = resolveClass(type, initTypeIfRequired, acd)
        val cardinality = aemd.cardinality.name.let {
            YCardinality.CONSTS[it] ?: throw IllegalArgumentException("Unknown cardinality name $it")
        }
        return YTypeReference(yClazz, cardinality)
    }

    // resolves the return type and the parameter types of the method
    private fun resolveMethodTypes(method: YMethod, acd: AccessControlDomain) {
        resolveTypeReference(method.returnTypeRef, acd)
        method.parameters.forEach {
            resolveTypeReference(it.typeReference, acd)
        }
    }

    /**
     * Already-resolved references are left alone. A primitive of that name takes precedence over a
     * class, and a missing class is built on demand in the given domain.
     */
    private fun resolveTypeReference(typeReference: YTypeReference, acd: AccessControlDomain) {
        if (typeReference.isResolved) return
        val typeName = typeReference.typeName
        typeReference.type = (primitiveTypes[typeName] ?: resolveClass(typeName, true, acd))
    }

    fun loadProject(project: Entity, bundles: MutableMap<String, YBundle>): YProject {
        return loadProject(project.toXd<XdProject>(), bundles)
    }

    /**
     * Fills the caller's bundles map while building fields, so fields sharing a bundle name share
     * one YBundle. Bundles from providers are written afterwards and overwrite entries with the
     * same key.
     */
    fun loadProject(project: XdProject, bundles: MutableMap<String, YBundle>): YProject {
        val customFields = ArrayList<YCustomField>(project.getFields().size())
        for (customField in project.getFields().asIterable()) {
            val bundle = (customField as? XdBundleProjectCustomField)?.bundle
            customFields.add(createCustomField(customField.prototype, bundle, bundles, AccessControlDomain.WORKFLOW))
        }
        for (provider in additionalFieldsProviders) {
            customFields.addAll(provider.getAdditionalCustomFields(project.entity))
            for ((key, bundle) in provider.getAdditionalBundles(project.entity)) {
                bundles[key] = bundle
            }
        }
        return YProject(project.name, customFields)
    }

    /**
     * The same as loadProject, but for every field prototype's defaults, sorted by prototype name.
     * The resulting project has a null name.
     */
    fun loadProjectDefaults(bundles: MutableMap<String, YBundle>): YProject {
        val customFields = ArrayList<YCustomField>()
        for (customFieldPrototype in XdCustomFieldPrototype.all().sortedBy(XdCustomFieldPrototype::name).asIterable()) {
            val bundle = (customFieldPrototype.defaults as? XdBundleCustomFieldDefaults)?.bundle
            customFields.add(createCustomField(customFieldPrototype, bundle, bundles, AccessControlDomain.WORKFLOW))
        }
        for (provider in additionalFieldsProviders) {
            customFields.addAll(provider.getAdditionalDefaultCustomFields())
            for ((key, bundle) in provider.getAdditionalDefaultBundles()) {
                bundles[key] = bundle
            }
        }
        return YProject(null, customFields)
    }

    /**
     * For an undirected link only the source-to-target names are kept; both inverse names become
     * null.
     */
    fun loadLinks(): List<YLinkType> {
        return XdIssueLinkPrototype.all().asIterable().map {
            YLinkType(
                    it.name,
                    it.sourceToTarget,
                    if (it.directed) it.targetToSource else null,
                    it.localizedSourceToTarget,
                    if (it.directed) it.localizedTargetToSource else null)
        }
    }

    /**
     * Looks the association up on the issue entity by prototype id. If it is missing, the
     * prototype's type registers it, and the second lookup is then expected to succeed, throwing
     * otherwise.
     */
    private fun getOrRegisterAssociation(prototype: XdCustomFieldPrototype): AssociationEndMetaData {
        getPrototypeMetaData(prototype)?.let { return it }
        prototype.type.registerAssociation(prototype)
        return getPrototypeMetaData(prototype)!!
    }

    /**
     * Simple types map to a primitive and others to an association class, both without on-demand
     * creation, so their types must already be known from init(). A bundle field is produced only
     * for an allowed bundle type when a bundle is given or no bundles map is passed. For example,
     * an enum field with a null bundle and a non-null map becomes a plain YCustomField.
     */
    fun createCustomField(fieldPrototype: XdCustomFieldPrototype, fieldBundle: XdFieldBundle<*>?, bundles: MutableMap<String, YBundle>?, acd: AccessControlDomain): YCustomField {
        val fieldType = fieldPrototype.type
        val bundleTypeName = getBundleTypeName(fieldType)
        val typeRef = if (fieldType is SimpleCustomFieldType<*, *>) {
            toSimplePropertyTypeRef(false, fieldType.name, false)
        } else {
            val asmd = getOrRegisterAssociation(fieldPrototype)
            initAssociationField(asmd, false, acd)
        }

        val customField = if (bundleTypeName != null && (fieldBundle != null || bundles == null)) {
            YBundleCustomField(
                    fieldPrototype.name, fieldPrototype.localizedName,
                    resolveBundle(fieldBundle, bundles, bundleTypeName),
                    acd.name, fieldPrototype.entityId.toString(), typeRef
            )
        } else {
            YCustomField(fieldPrototype.name, fieldPrototype.localizedName,
                    acd.name, fieldPrototype.entityId.toString(), typeRef)
        }

        return customField
    }

    private fun getPrototypeMetaData(prototype: XdCustomFieldPrototype): AssociationEndMetaData? =
            DnqUtils.getModelMetaData().getEntityMetaData(XdIssue.entityType)!!.getAssociationEndMetaData(prototype.id)

    /**
     * A null bundle uses the empty name as its key. The path depends on the type name: "enum"
     * gives /admin/customfield/bundle/, while "version" gives /admin/customfield/versionBundle/. A
     * newly built bundle is stored in the map when one is supplied, so the next field with that
     * bundle name reuses it.
     */
    private fun resolveBundle(fieldBundle: XdFieldBundle<*>?, bundles: MutableMap<String, YBundle>?, typeName: String): YBundle {
        val bundleName = fieldBundle?.name ?: ""
        if (bundles != null) {
            bundles[bundleName]?.let { return it }
        }
        val path = "/admin/customfield/" + (if (typeName == "enum") "bundle" else "${typeName}Bundle") + "/"
        return YBundle(bundleName, path, fieldBundle?.children?.asIterable()?.map { it.name }).apply {
            if (bundles != null) {
                bundles[bundleName] = this
            }
        }
    }

    /**
     * Returns null for simple types and for bundle types outside the allowed set. Otherwise it
     * returns the type name cut before its first "[", so a name of the form enum[...] yields
     * "enum".
     */
    private fun getBundleTypeName(fieldType: CustomFieldType<*, *>): String? {
        var typeName: String? = null
        (fieldType as? BundleCustomFieldType<*, *>)?.let {
            if (allowedBundleCustomFieldTypes.contains(it)) {
                typeName = it.name.let { name -> name.substring(0, name.indexOf("[")) }
            }
        }
        return typeName
    }

    /**
     * Removes classes that:
     * - have no fields and no methods (unless members are not required)
     * - are not used as field, parameter or return types
     * - have no superclass with fields or methods
     */
    private fun filterRedundant(yClasses: MutableMap<String, YClazz>?) {
        // A class is marked for removal only if no class visited earlier references it. A later
        // class that uses it clears the mark through removeAll, so the outcome does not depend on
        // visiting order.
        yClasses ?: return
        val toBeRemoved = HashSet<String>()
        val usedAsTypeRefs = HashSet<String>()
        for (clazz in yClasses.values) {
            val name = clazz.name
            if (clazz.allMethods.isEmpty() && clazz.allFields.isEmpty() && !usedAsTypeRefs.contains(name) && !clazz.allowNoMembers) {
                toBeRemoved.add(name)
                continue
            }
            // Collects the type names of all fields, parameters and return types, including
            // primitive names, which are harmless here.
            val usedTypeNames = clazz.allFields.map(YField::type).map(YType::name) + clazz.allMethods.flatMap {
                it.parameters.map { it.typeReference.type.name } + it.returnTypeRef.type.name
            }
            usedAsTypeRefs.addAll(usedTypeNames)
            toBeRemoved.removeAll(usedTypeNames)
        }
        // revert removal if superclass has content - no matter depth
        for (clazz in yClasses.values) {
            if (toBeRemoved.contains(clazz.name)) {
                // superClazzes is checked at any depth, so an empty subclass of a class that has
                // members is kept.
                if (clazz.superClazzes.any { it.allFields.isNotEmpty() || it.allMethods.isNotEmpty() }) {
                    toBeRemoved.remove(clazz.name)
                }
            }
        }
        toBeRemoved.forEach { yClasses.remove(it) }
        // Detaches surviving classes from removed superclasses, so no kept class points to a type
        // that is no longer in the domain map.
        yClasses.values.filter { it.superClass?.name in toBeRemoved }.forEach { it.superClass = null }
    }
}
