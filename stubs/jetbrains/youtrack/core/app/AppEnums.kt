// Stand-in for the host server's app enumerations (jetbrains.youtrack.core.app): the languages of app packages, the
// app tags, the widget extension points (places) and their scopes, as enum entities of the in-memory store.
package jetbrains.youtrack.core.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

class XdPackageLanguage(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdPackageLanguage>("PackageLanguage", TransientStoreContainer) {
        val JS by enumField()
        val KT by enumField()
        val VISUAL by enumField()
        /** Packages of the old (MPS) workflow editor. */
        val MPS by enumField()

        fun fromString(name: String): XdPackageLanguage? = values.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}

class XdAppTag(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdAppTag>("AppTag", TransientStoreContainer) {
        val WIDGET by enumField { displayName = "Widget" }
        val HTTP by enumField { displayName = "HTTP handler" }
        val IMPORT by enumField { displayName = "Import" }
    }

    var displayName: String by xdRequiredStringProp()
}

class XdWidgetScope(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdWidgetScope>("WidgetScope", TransientStoreContainer) {
        /** A widget shown in projects the app is attached to. */
        val PROJECT by enumField()
        /** A widget shown regardless of projects. */
        val GLOBAL by enumField()
    }
}

/** An extension point of the user interface where app widgets are shown. */
class XdWidgetPlace(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdWidgetPlace>("WidgetPlace", TransientStoreContainer) {
        val ISSUE_ABOVE_ACTIVITY_STREAM by enumField { scope = XdWidgetScope.PROJECT }
        val ISSUE_BELOW_SUMMARY by enumField { scope = XdWidgetScope.PROJECT }
        val ISSUE_OPTIONS_MENU_ITEM by enumField { scope = XdWidgetScope.PROJECT }
        val ISSUE_FIELD_PANEL_FIRST by enumField { scope = XdWidgetScope.PROJECT }
        val ISSUE_FIELD_PANEL_LAST by enumField { scope = XdWidgetScope.PROJECT }
        val ARTICLE_ABOVE_ACTIVITY_STREAM by enumField { scope = XdWidgetScope.PROJECT }
        val ARTICLE_BELOW_SUMMARY by enumField { scope = XdWidgetScope.PROJECT }
        val ARTICLE_OPTIONS_MENU_ITEM by enumField { scope = XdWidgetScope.PROJECT }
        val PROJECT_SETTINGS by enumField { scope = XdWidgetScope.PROJECT }
        val HELPDESK_CHANNEL by enumField { scope = XdWidgetScope.PROJECT }
        val DASHBOARD_WIDGET by enumField { scope = XdWidgetScope.GLOBAL }
        val MARKDOWN by enumField { scope = XdWidgetScope.GLOBAL }
        val MAIN_MENU_ITEM by enumField { scope = XdWidgetScope.GLOBAL }
        val ADMINISTRATION_MENU_ITEM by enumField { scope = XdWidgetScope.GLOBAL }
        val USER_PROFILE_SETTINGS by enumField { scope = XdWidgetScope.GLOBAL }
        val USER_CARD by enumField { scope = XdWidgetScope.GLOBAL }
        val APP_SETTINGS by enumField { scope = XdWidgetScope.GLOBAL }

        val issueRelatedPlaces: List<XdWidgetPlace>
            get() = listOf(ISSUE_ABOVE_ACTIVITY_STREAM, ISSUE_BELOW_SUMMARY, ISSUE_OPTIONS_MENU_ITEM, ISSUE_FIELD_PANEL_FIRST, ISSUE_FIELD_PANEL_LAST)

        val articleRelatedPlaces: List<XdWidgetPlace>
            get() = listOf(ARTICLE_ABOVE_ACTIVITY_STREAM, ARTICLE_BELOW_SUMMARY, ARTICLE_OPTIONS_MENU_ITEM)

        val projectRelatedPlaces: List<XdWidgetPlace>
            get() = listOf(PROJECT_SETTINGS, HELPDESK_CHANNEL)

        val userRelatedPlaces: List<XdWidgetPlace>
            get() = listOf(USER_PROFILE_SETTINGS, USER_CARD)

        val appSettingsRelatedPlaces: List<XdWidgetPlace>
            get() = listOf(APP_SETTINGS, ADMINISTRATION_MENU_ITEM)

        val generalWidgetPlaces: List<XdWidgetPlace>
            get() = listOf(DASHBOARD_WIDGET, MARKDOWN)

        val pageRelatedPlaces: List<XdWidgetPlace>
            get() = listOf(MAIN_MENU_ITEM, ADMINISTRATION_MENU_ITEM)

        /** The place of the given name (as the app manifests write it), or null when there is none. */
        fun fromString(name: String?): XdWidgetPlace? = values.firstOrNull { it.name == name }
    }

    var scope: XdWidgetScope by xdLink1(XdWidgetScope)
}
