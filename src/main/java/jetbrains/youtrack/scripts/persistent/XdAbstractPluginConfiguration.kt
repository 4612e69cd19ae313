package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.scripts.attributes.service.PluggedSettingsAware
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlin.sequences.Sequence

/**
 * An abstract plugin configuration that is a root of the plugin parameters inheritance structure.
 * For instance scope-specific parameters or YouTrack Instance specific parameters.
 */
abstract class XdAbstractPluginConfiguration(entity: Entity) : XdEntity(entity), VisibilityAware, PluggedSettingsAware {
    companion object : XdNaturalEntityType<XdAbstractPluginConfiguration>("AbstractPluginConfiguration", TransientStoreContainer)

    override fun constructor() {
        super.constructor()
        /**
         * The scope link is required, so it is filled from the subclass's scope as soon as the
         * entity is created.
         */
        attributeScope = initAttributeScope
    }

    /**
     * Indicates whether this configuration of plugin parameters is enabled.
     */
    var enabled by xdBooleanProp()

    /**
     * The root entry of the configuration.
     */
    var plugin by xdLink1(XdPlugin, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Deleting the parent configuration deletes this one too.
     */
    var parentConfiguration by xdLink0_1(XdAbstractPluginConfiguration, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * The container is deleted with this configuration; deleting the container only clears the
     * link.
     */
    var parametersContainer: XdPluggedDataContainer? by xdLink0_1(XdPluggedDataContainer, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    val entryConfigurations by xdChildren0_N (XdAbstractPluginEntryConfiguration::pluginConfiguration)

    var attributeScope by xdLink1(XdAttributeScope)

    protected abstract val initAttributeScope: XdAttributeScope

    /**
     * Indicates whether the configuration contains required, but empty parameters
     */
    var missingRequiredSettings by xdBooleanProp()

    /**
     * Disables this configuration.
     */
    fun disable() {
        enabled = false
    }

    /**
     * Returns the entry configuration for the given [entry], creating one if there is none yet.
     */
    fun findOrNewEntryConfiguration(entry: XdPluginEntry): XdPluginEntryConfiguration {
        // Captured because inside the findOrNew block `this` is the newly created entry
        // configuration.
        val parent = this
        val findQuery = XdPluginEntryConfiguration.filter {
            (it.pluginConfiguration eq parent) and (it.entry eq entry)
        }
        return XdPluginEntryConfiguration.findOrNew(findQuery) {
            init(parent, entry)
        }
    }

    /**
     * Creates a new entry configuration for the [entry].
     */
    fun newEntryConfiguration(entry: XdPluginEntry): XdPluginEntryConfiguration {
        // Always creates, even if an entry configuration for this entry already exists; use
        // findOrNewEntryConfiguration to avoid duplicates.
        return XdPluginEntryConfiguration.new {
            init(this@XdAbstractPluginConfiguration, entry)
        }
    }

    fun findOrNewWidgetConfiguration(widget: XdWidget): XdWidgetConfiguration {
        val parent = this
        val findQuery = XdWidgetConfiguration.filter {
            (it.pluginConfiguration eq parent) and (it.widget eq widget)
        }
        return XdWidgetConfiguration.findOrNew(findQuery) {
            init(parent, widget)
        }
    }

    /**
     * Creates a new parameter declaration.
     */
    fun newSettingDeclaration(name: String, attributeType: XdPluggedAttributeType<*, XdPluggedAttribute<*>>,
                              scope: XdAttributeScope? = attributeScope): XdPluggedAttributeDeclaration {
        return XdPluggedAttributeDeclaration.new(
                name, attributeType, plugin, entity.type, scope)
    }

    /**
     * Looks for a parameter declaration that is visible in the scope of this configuration.
     * @return The first setting that matches or null if nothing has been found.
     */
    open fun findAttributeDeclaration(name: String): XdPluggedAttributeDeclaration? {
        return XdPluggedAttributeDeclaration.firstForConfiguration(this, name)
    }

    /**
     * Returns null when the parameter is absent, but throws rather than returning null when the
     * stored value is not a T.
     */
    inline fun <reified T : Any> getTypedParameter(name: String): T? {
        val value = getParameter(name)
        return if (value == null)  {
            null
        } else if (value is T) {
            value
        } else {
            throw XdPluggedAttributeDeclaration.createException(
                    "XdPluggedAttributeDeclaration.Setting_type_mismatch_expected_{0}_actual_{1}",
                    T::class.java, value.javaClass)
        }
    }

    /**
     * Finds declarations of all parameters that can be set on this configuration.
     * @return An iterable collection of all available parameters.
     */
    open fun findAllParameterDeclarations(): Sequence<XdPluggedAttributeDeclaration> {
        return XdPluggedAttributeDeclaration.findAllForConfiguration(this)
    }

    /**
     * Removes the parameter provided its declaration is accessible from this configuration.
     */
    open fun removeParameter(name: String) = setParameter(name, null)

    /**
     * Sets the value for the parameter.
     */
    open fun setParameter(name: String, value: Any?) {
        val parameterDeclaration = XdPluggedAttributeDeclaration
                .firstForConfiguration(this, name)
        // Declarations without a scope may be set from any configuration; scoped ones only from a
        // configuration of the same scope.
        checkScopeOnSet(parameterDeclaration)
        parameterDeclaration.setValue(entity, value)
    }

    /**
     * Fails if the declaration is bound to a scope other than the scope of this configuration.
     */
    open fun checkScopeOnSet(declaration: XdPluggedAttributeDeclaration) {
        if (declaration.scope != null && declaration.scope != attributeScope) {
            throw XdPluggedAttributeDeclaration.createException(
                    "XdPluggedAttributeDeclaration.Setting_scope_mismatch_expected_{0}_actual_{1}",
                    declaration.scope!!.name, attributeScope.name)
        }
    }

    /**
     * Unscoped lookup, so this is true when any ancestor holds a value, even after removeParameter
     * on this configuration.
     */
    open fun hasParameter(name: String) = getParameter(name) != null

    /**
     * Finds value of the parameter accessible for this configuration and the given [scope].
     */
    open fun getParameter(name: String, scope: XdAttributeScope? = null): Any? {
        val parameterDeclaration = findAttributeDeclaration(name) ?: return null
        // A scope asked for by the caller that differs from the declaration's own scope yields
        // null instead of falling back to any other value.
        if (scope != null && parameterDeclaration.scope != null) {
            if (scope != parameterDeclaration.scope) {
                return null
            }
        }
        // The declaration's scope wins over the requested one. With neither set, the first
        // non-null value found while walking up the parent chain is returned.
        val configScope = parameterDeclaration.scope ?: scope
        return if (configScope == null) getParameterInFirstPresentScope(parameterDeclaration)
        else getParameterInScope(parameterDeclaration, configScope)
    }

    override fun getSettingValue(name: String, scope: XdAttributeScope?) = getParameter(name, scope)

    override fun setSettingValue(name: String, value: Any?) {
        this.setParameter(name, value)
    }

    /**
     * Stops at the nearest configuration whose scope matches and returns its value even when that
     * value is null; ancestors further up are not consulted. Returns null if no configuration in
     * the chain has the scope.
     */
    private fun getParameterInScope(parameterDeclaration: XdPluggedAttributeDeclaration,
                                    scope: XdAttributeScope): Any? {
        var config: XdAbstractPluginConfiguration? = this
        while (config != null) {
            if (config.attributeScope == scope) {
                return parameterDeclaration.getValue(config.entity)
            }
            config = config.parentConfiguration
        }
        return null
    }

    /**
     * A null value here means "not set", so lookup falls through to the parent. A value removed on
     * a child can therefore still be inherited from an ancestor.
     */
    private fun getParameterInFirstPresentScope(parameterDeclaration: XdPluggedAttributeDeclaration): Any? {
        var config: XdAbstractPluginConfiguration? = this
        while (config != null) {
            parameterDeclaration.getValue(config.entity)?.let {
                return it
            }
            config = config.parentConfiguration
        }
        return null
    }

    val nonWidgetConfigurations: XdQuery<XdPluginEntryConfiguration>
        get() = entryConfigurations.filterIsInstance(XdPluginEntryConfiguration)

    val widgetConfigurations: XdQuery<XdWidgetConfiguration>
        get() = entryConfigurations.filterIsInstance(XdWidgetConfiguration)
}
