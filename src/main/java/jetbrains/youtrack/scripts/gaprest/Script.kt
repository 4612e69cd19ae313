/*
 * Exposes a stored plugin entry as a serializable script resource with a name, a description,
 * source text, a trace flag, update metadata and log entries. Access and update checks go to the
 * owning package: the provided parent if there is one, otherwise the package stored for the
 * plugin. Reading the source of the scripting API entities script returns bundled stubs instead of
 * the stored text, unless an admin request carries the marker attribute in its query string.
 * Updates copy the trace flag, description and source, and copy the name only after it passes
 * validation when it is new or changed.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.TextWrapper
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.scripts.gaprest.app.App
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.log.scriptLogCache
import kotlin.reflect.KProperty

@SecondarySerializer
class Script : DatabaseEntity() {
    /**
     * Casts the delegate's value, so a backing entity of any other type fails here with a
     * ClassCastException.
     */
    override val xdEntity: XdPluginEntry
        get() = xdEntityDelegate.value as XdPluginEntry

    private val xdEntityDelegate = entityDelegate(this)

    companion object {
        const val JS_STUBS_SCRIPT_NAME = "@jetbrains/youtrack-scripting-api/entities"
    }

    /**
     * This is null when no parent package is provided, and providedOrPersistentParent covers that
     * case.
     */
    val scriptPackage: App? by nullableDelegate {
        parent_many_wrapper(App::class.java, App::pluggableObjects)
    }

    var name: String by string_required()

    var description: String? by doCreateTextWrapper()

    val updated: Long by long()

    val updatedBy: User? by directed(User::class.java)

    var traceEnabled: Boolean by boolean()

    /**
     * Scripts show in the script list only when their package language is JS.
     */
    val showInScriptList: Boolean
        get() = providedOrPersistentParent.xdEntity.language == XdPackageLanguage.JS

    var script: String? by doCreateNullableDelegate {
        object: TextWrapper<Script>(simple()) {
            override fun getValue(thisRef: Script, property: KProperty<*>): String? {
                // The scripting API stubs are served from the bundled loader unless system scripts are accessible
                if (thisRef.xdEntity.fullName.toString() == JS_STUBS_SCRIPT_NAME && !allowAccessToSystemScripts) {
                    return yDataLoader.getWorkflowJsStubs()
                }
                return super.getValue(thisRef, property)
            }
        }
    }

    val logs: List<ScriptLogEntry> by readOnlyDelegate(ScriptLogResourceFactory) {
        getLogEntries()
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // An Entity of any other type throws a ClassCastException here, before any field is
        // copied.
        that as Script

        // This package check runs before any of this script's own fields are copied.
        XodusDatabase.wrap(App::class.java, xdEntity.plugin.entity).forbidForMarketplaceApp()

        apply(that, Script::traceEnabled)
        listOf(Script::description, Script::script).forEach{
            apply(that, it)
        }

        // The name is validated only for a new entity or a real rename. Sending an unchanged name
        // for an existing script skips the check, and omitting the name leaves it untouched.
        if (that.provides(Script::name) && (entity.isNew || name != that.name)) {
            assertValidModuleName(that.name)
            apply(that, Script::name)
        }
    }

    override fun assertUpdateAccess() {
        providedOrPersistentParent.assertUpdateAccess()
    }

    override fun isAccessible(): Boolean = providedOrPersistentParent.canAccess()

    override fun canUpdate(): Boolean = providedOrPersistentParent.canUpdate()

    // Falls back to the package persisted for the plugin when none is provided
    private val providedOrPersistentParent: App
        get() = scriptPackage ?: XodusDatabase.wrap(App::class.java, xdEntity.plugin.entity)

    /**
     * Each cached event for this script's full name is wrapped as a ScriptLogEntry, and from is
     * passed to the cache unchanged.
     */
    internal fun getLogEntries(from: Long? = null): List<ScriptLogEntry> = scriptLogCache.getEvents(xdEntity.fullName, from).map { ScriptLogEntry(it) }
}

const val hiddenKnowledgeAttribute = "system:whatsthetrick"

// System scripts are exposed only to admins whose request query contains the hidden attribute
val allowAccessToSystemScripts: Boolean get() {
  // Non-admins get false without the request being read.
  if (security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
    // With no request or no query string, the result is false. The match is a substring test, so
    // the marker counts anywhere in the query.
    return gapRequest?.queryString?.contains(hiddenKnowledgeAttribute) == true
  }
  return false
}

/**
 * Invalid names raise a PackagingException whose localized message includes the rejected name.
 */
fun assertValidModuleName(name: String) {
  if (!XdPlugin.isValidName(name))
    throw PackagingException(localizer.localizedMsg("Workflow.invalid_module_name", name))
}
