/*
 * Exposes a stored widget as a REST entity. Its plain fields are read from the backing XdWidget
 * through delegates. extensionPoint and app are wrapped as related resources, and globalConfig
 * looks up the widget's stored configuration. permissions turns stored permissions into
 * WidgetPermission views, and access follows the owning app's read check.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import jetbrains.youtrack.scripts.gaprest.WidgetConfiguration
import jetbrains.youtrack.scripts.persistent.XdWidgetConfiguration
import jetbrains.youtrack.scripts.persistent.globalConfig
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

open class Widget : DatabaseEntity() {
    override val xdEntity: XdWidget by entityDelegate()
    open val key by string()
    open val name by string()
    open val indexPath by string()
    open val expectedHeight by integer()
    open val expectedWidth by integer()
    open val defaultWidth by string()
    open val defaultHeight by string()
    open val iconPath by string()

    open val extensionPoint by directed_enum(WidgetExtensionPoint::class.java).by("place")
    open val app by nullableDelegate { parent_many_wrapper(App::class.java, App::widgets) }.by("scriptPackage")

    // Configuration of this widget stored in the global configuration of its script package
    val globalConfig by readOnlyDelegate {
        // The match needs both conditions: the configuration points to this widget and belongs to
        // its script package's global configuration.
        val eq = XdWidgetConfiguration::widget eq xdEntity
        val config = this.xdEntity.scriptPackage.globalConfig
        // firstOrNull makes the resource null when no configuration exists, and picks just one
        // when several match.
        val firstOrNull = XdWidgetConfiguration.query(eq and (XdWidgetConfiguration::pluginConfiguration eq config)).firstOrNull()
        firstOrNull?.let { XodusDatabase.wrap(WidgetConfiguration::class.java, it.entity) }
    }.resource(SingleValueResourceFactory())

    /**
     * A widget without an app, or whose app has no entity, counts as accessible; otherwise READ
     * access on the app's entity decides.
     */
    override fun isAccessible() = app?.xdEntity?.let { it.isAccessible(Operation.READ) } ?: true
    open val permissions: List<WidgetPermission>
        get() {
            // Each permission gets a new WidgetPermission wrapper, and a null permission
            // collection yields an empty list instead of failing.
            return xdEntity.permissions?.map { WidgetPermission().apply { permission = it } } ?: emptyList()
        }
}
