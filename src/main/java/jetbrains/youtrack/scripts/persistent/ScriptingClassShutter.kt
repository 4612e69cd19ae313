/*
 * Decides which host Java classes and members JavaScript running in the GraalVM sandbox may reach.
 * Lookup of a class by name is granted only to names in classNamesAllowedForLookup, which holds
 * the names from the class set plus two extra names given only as strings. allowedMethods lists
 * single constructors and methods that ScriptingContextFactory adds one at a time to its
 * HostAccess builder. The properties are open, so a subclass can replace either list.
 */
package jetbrains.youtrack.scripts.persistent

import java.lang.reflect.Executable

import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.EntityWrapper
import jetbrains.youtrack.scripts.http.ClientFactory
import jetbrains.youtrack.scripts.meta.MethodType
import jetbrains.youtrack.scripts.meta.YBundleCustomField
import jetbrains.youtrack.scripts.meta.YCustomField
import jetbrains.youtrack.scripts.meta.YEnumElement
import jetbrains.youtrack.scripts.meta.YField
import jetbrains.youtrack.scripts.model.YCustomFieldsHolderProxy
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.MethodRequirement
import jetbrains.youtrack.scripts.requirement.Requirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.scripts.sandbox.Base64
import jetbrains.youtrack.scripts.sandbox.Logger
import jetbrains.youtrack.scripts.sandbox.Utils
import jetbrains.youtrack.scripts.wrappers.EnumReference
import jetbrains.youtrack.scripts.wrappers.ImmutableIterableWrapper
import jetbrains.youtrack.scripts.wrappers.InputStreamWrapper
import jetbrains.youtrack.scripts.wrappers.MutableIterableWrapper
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper

import mu.KLogging

import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.format.PeriodFormatterBuilder

open class ScriptingClassShutter {
    open val classesAllowedForLookup = CLASSES_ALLOWED_FOR_LOOKUP
    /**
     * Names come from Class.name, so they are binary names, with '$' separating a nested class
     * from its outer class.
     */
    open val classNamesAllowedForLookup = classesAllowedForLookup.map {
        it.name
    } + listOf(
        "jetbrains.youtrack.timetracking.workflow.PeriodParser",
        "jetbrains.youtrack.helpdesk.persistent.IssueSLAExtension",
    )

    open val allowedMethods: Set<Executable> = ALLOWED_METHODS

    /**
     * The match is an exact, whole-string match with no package or prefix wildcard:
     * "org.joda.time.DateTime" passes, but "org.joda.time.DateTimeZone" does not.
     */
    open fun visibleToScripts(className: String) = classNamesAllowedForLookup.contains(className)

    companion object : KLogging()  {
        // Suppresses deprecation warnings raised by the class references in this set.
        @Suppress("DEPRECATION")
        val CLASSES_ALLOWED_FOR_LOOKUP = setOf(
            Period::class.java,

            DateTime::class.java,

            ScriptingSequence::class.java,

            EntityWrapper::class.java,
            PersistentEntityWrapper::class.java,
            ImmutableIterableWrapper::class.java,
            MutableIterableWrapper::class.java,

            EnumReference::class.java,
            InputStreamWrapper::class.java,
            Base64::class.java,
            ClientFactory::class.java,
            Logger::class.java,
            Utils::class.java,
            YCustomFieldsHolderProxy::class.java,
            FieldRequirement::class.java,
            MethodRequirement::class.java,
            Requirement::class.java,
            TypeRequirement::class.java,
            EnumReference::class.java,
            PersistentEntityWrapper::class.java,
            MutableIterableWrapper::class.java,
            ScriptingSequence::class.java,
            YBundleCustomField::class.java,
            YCustomField::class.java,
            YField::class.java,
            YEnumElement::class.java,
        )

        // Period.class.methods also returns the public methods inherited from Object, so these
        // names are filtered out of it; getClass would otherwise hand scripts a Class object.
        private val OBJECT_METHODS = setOf("wait", "notify", "notifyAll", "getClass")

        // Executable covers both Method and Constructor. A name filter keeps every overload with
        // that name, for example each plus overload of DateTime. Each getMethod call throws
        // NoSuchMethodException when this object is first initialised if no such signature exists.
        // PeriodFormatterBuilder uses declaredMethods, which returns its own methods at every
        // visibility but none that it inherits.
        val ALLOWED_METHODS = setOf<Executable>(
            MethodType::class.java.getMethod("name"),
        ) + DateTime::class.java.constructors + DateTime::class.java.methods.filter { method ->
            setOf("plus", "minus", "getMillis", "toString").contains(method.name)
        } + Period::class.java.constructors + Period::class.java.methods.filter { method ->
            !OBJECT_METHODS.contains(method.name)
        } + PeriodFormatterBuilder::class.java.constructors + PeriodFormatterBuilder::class.java.declaredMethods + Thread::class.java.getMethod(
            "sleep", Long::class.javaPrimitiveType
        )
    }
}
