/*
 * Holds the state that one script evaluation accumulates: iterable wrappers, temp files, a
 * key-value object map and the names of other scripts it required. Contexts can be chained through
 * parent, and then only the root creates and applies iterable wrappers. Entity collection changes
 * take effect only when applyIterableChanges runs, and temp files stay on disk until
 * clearTempFiles is called. HTTP availability and the response size limit come from system
 * properties and the application's dumb mode.
 */
package jetbrains.youtrack.scripts.model

import java.io.File
import java.io.IOException
import java.lang.Boolean.getBoolean
import java.util.Collections
import java.util.HashMap
import java.util.HashSet

import jetbrains.charisma.maintenance.MaintenanceUtil
import jetbrains.charisma.service.getUserProfileService
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.exceptions.AssertException
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.app.ScriptFullName
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.getLoggedInUser
import jetbrains.youtrack.core.security.getLoggedInUserOrNull
import jetbrains.youtrack.scripts.access.ScriptAccessManager
import jetbrains.youtrack.scripts.access.scriptAccessManagerFactory
import jetbrains.youtrack.scripts.internals.logger
import jetbrains.youtrack.scripts.persistent.scriptHttpJournalingFactory
import jetbrains.youtrack.scripts.restricted.ScriptHttpJournaling
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters
import jetbrains.youtrack.scripts.sandbox.EvaluationException
import jetbrains.youtrack.scripts.wrappers.MutableIterableWrapper
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper

import kotlinx.dnq.XdEntity

import org.joda.time.DateTimeZone

abstract class AbstractScriptingContext(@PluginSandbox @JvmField val parameters: AbstractEvaluationParameters) : IterableWrapperFactory {

    /**
     * When set, iterable wrapper requests and applyIterableChanges go to this context, so nested
     * contexts share its wrappers.
     */
    var parent: AbstractScriptingContext? = null
    private val createdIterableWrappers = HashMap<String, MutableIterableWrapper>()
    private val createdTmpFiles = HashSet<File>()
    private val objects = HashMap<String, Any>()
    /**
     * Filled by scriptRequired and exposed read-only through requiredScriptNames.
     */
    protected val _requiredScriptNames = HashSet<ScriptFullName>()

    open val relatedEntity: XdEntity? = null
    open val mainScript: XdPluginEntry? = null

    /**
     * Created on first access, so a context that never touches HTTP never calls the journaling
     * factory.
     */
    val httpJournaling: ScriptHttpJournaling by lazy { scriptHttpJournalingFactory.getJournaling(this) }
    protected open val disableHttpPropertyName: String = HTTP_DISABLED_PROP_NAME

    open val scriptAccessManager: ScriptAccessManager = scriptAccessManagerFactory.get()

    /**
     * An unmodifiable view rather than a copy, so later scriptRequired calls show through it.
     */
    val requiredScriptNames: Set<ScriptFullName>
        get() = Collections.unmodifiableSet(_requiredScriptNames)

    open val maxNetworkBufferSize: Long
        get() = streamBufferSize

    open val relatedPackage: XdPlugin
        get() {
            throw UnsupportedOperationException("No related package intended for ${this::class.simpleName}")
        }

    // The context-specific property wins when set, otherwise the shared one is used
    open val isHttpDisabled: Boolean
        get() = centralManager.isAppDumbMode || (System.getProperty(disableHttpPropertyName)?.let { getBoolean(disableHttpPropertyName) }
                ?: getBoolean(HTTP_DISABLED_PROP_NAME))

    /**
     * Puts the formatted byte limit, 5 MiB by default, into a localized message.
     */
    open val networkBufferExceededMessage: String
        get() = localizer.localizedMsg("AbstractScriptingContext.Response_size_limit_exceeded_{0}", MaintenanceUtil.formatFileSizeNoParenthesis(maxNetworkBufferSize))

    /**
     * Builds a new wrapper around the logged-in user's entity on each access instead of caching
     * one.
     */
    val loggedInUser: PersistentEntityWrapper
        get() {
            val userEntity = getLoggedInUser().entity as TransientEntity
            return PersistentEntityWrapper(this, userEntity)
        }

    /**
     * @return user-specific time zone
     */
    open val timeZone: DateTimeZone
        get() = getUserProfileService().getGeneralUserProfile(getLoggedInUserOrNull()).timeZone

    companion object {

        /**
         * Read once when the class loads; the default is 5 * 1024 * 1024 = 5,242,880 bytes unless
         * the system property sets another value.
         */
        private val streamBufferSize = java.lang.Long.getLong("jetbrains.youtrack.scripts.maxHttpResponseSize", 5 * 1024 * 1024L)

        /**
         * Shared HTTP switch; a subclass can override disableHttpPropertyName with its own
         * property, which takes precedence whenever it is set.
         */
        private const val HTTP_DISABLED_PROP_NAME = "jetbrains.youtrack.scripts.disableHttp"
    }

    override fun getMutableIterableWrapper(
            self: Entity,
            valueResolver: PropertyValueResolver,
            iterableProvider: () -> Iterable<Entity>
    ): ScriptingSequence {
        // Delegating to the parent keeps one wrapper per entity property for the whole chain, so
        // changes made in nested contexts are applied together.
        if (this.parent != null) {
            return parent!!.getMutableIterableWrapper(self, valueResolver, iterableProvider)
        }

        // For example, an entity of type Issue with id 12-34 and property tags gives the key
        // "Issue[12-34].tags"; later requests with that key return the first wrapper and ignore
        // their iterableProvider.
        val key = "${self.type}[${self.toIdString()}].${valueResolver.propertyName}"
        return createdIterableWrappers.getOrPut(key) {
            MutableIterableWrapper(self, valueResolver, iterableProvider)
        }
    }

    /**
     * Only the root context applies changes, visiting its wrappers in HashMap order, which is
     * unspecified.
     */
    open fun applyIterableChanges() {
        if (parent != null) {
            parent!!.applyIterableChanges()
            return
        }
        createdIterableWrappers.values.forEach {
            it.applyChanges()
        }
    }

    @PluginSandbox
    fun getObject(key: String) = objects[key]

    /**
     * Storing null removes the key, so getObject returns null both for a missing key and after
     * null was set.
     */
    @PluginSandbox
    fun setObject(key: String, o: Any?) {
        if (null == o)
            objects.remove(key)
        else
            objects[key] = o
    }

    @Throws(IOException::class)
    fun createTempFile(namePrefix: String, nameSuffix: String?): File {
        // File.createTempFile rejects prefixes shorter than three characters, so "ab" becomes
        // "abc" while "abcd" is kept.
        val correctedPrefix = if (namePrefix.length > 2) namePrefix else "abc"
        logger.trace("Creating temporary file. Prefix: $correctedPrefix, suffix: $nameSuffix")

        // Recording each file lets clearTempFiles delete it later.
        return File.createTempFile(correctedPrefix, nameSuffix).also {
            createdTmpFiles += it
        }

    }

    /**
     * The main script itself is skipped, so requiredScriptNames lists only other scripts, and a
     * repeated script is stored once.
     */
    fun scriptRequired(requiredScript: XdPluginEntry) {
        if (requiredScript == mainScript)
            return

        _requiredScriptNames.add(requiredScript.fullName)
    }

    /**
     * Delete results are ignored and the set is not cleared, so a repeated call tries the same
     * files again.
     */
    fun clearTempFiles() {
        createdTmpFiles.forEach { it.delete() }
    }

    open fun throwAssertException(errorMessage: String?) {
        throw AssertException(null, null, errorMessage)
    }

    /**
     * Always throws here; a context that supports field requirements has to override it.
     */
    @PluginSandbox
    open fun require(entity: PersistentEntityWrapper, fieldName: String, message: String?) {
        throw EvaluationException("Requiring a field via workflow.require is not allowed at this stage. Use 'requirements' section of your workflow rule")
    }

    /**
     * Default for contexts without a plugin; AbstractObjectAwareContext overrides it with the
     * plugin's global configuration.
     */
    @PluginSandbox
    open fun getAppConfiguration(): PersistentEntityWrapper {
        throw UnsupportedOperationException("appConfiguration is not available in current scripting context")
    }

}
