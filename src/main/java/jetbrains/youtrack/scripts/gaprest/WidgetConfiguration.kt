/*
 * Widget configuration entity with an enabled flag, visibility settings and a directed link to
 * another configuration through "widget". Its visibility settings are built by wrapping this
 * object's own xdEntity. updateFrom merges an incoming configuration into this one.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.scripts.persistent.XdWidgetConfiguration

open class WidgetConfiguration() : DatabaseEntity() {
    var enabled: Boolean by boolean()

    open val visibilitySettings: VisibilitySettings by editableDelegate {
        VisibilitySettings.wrap<XdWidgetConfiguration>(this@WidgetConfiguration.xdEntity)
    }

    override val xdEntity: XdWidgetConfiguration by entityDelegate()

    var widget: WidgetConfiguration? by directed(WidgetConfiguration::class.java).by("widget")

    override fun isAccessible(): Boolean = true

    override fun updateFrom(that: Entity) {
        // Any argument that is not a WidgetConfiguration throws ClassCastException here.
        that as WidgetConfiguration
        apply(that, WidgetConfiguration::enabled)

        // Visibility is merged only when the incoming entity provides it, so an update without it
        // leaves the current settings untouched.
        if (that.provides(WidgetConfiguration::visibilitySettings)) {
            this.visibilitySettings.updateFrom(that.visibilitySettings)
        }
    }
}
