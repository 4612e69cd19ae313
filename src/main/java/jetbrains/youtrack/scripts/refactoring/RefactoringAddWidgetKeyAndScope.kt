/*
 * Migration that fills in raw entity data on widgets and widget places. Widgets without a key get
 * a random UUID string, and places without a scope get a scope link: GLOBAL for the seven listed
 * places, PROJECT for all others.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.app.XdWidgetPlace
import jetbrains.youtrack.core.app.XdWidgetScope
import jetbrains.youtrack.refactoring.XdRefactoring
import java.util.UUID
import kotlinx.dnq.query.asSequence

class RefactoringAddWidgetKeyAndScope : XdRefactoring() {
    override fun apply() {
        XdWidget.all().asSequence().forEach { widget ->
            if (widget.entity.getProperty("key") === null) {
                widget.entity.setProperty("key", UUID.randomUUID().toString())
            }
        }

        val global = setOf(
            XdWidgetPlace.MARKDOWN,
            XdWidgetPlace.DASHBOARD_WIDGET,
            XdWidgetPlace.ADMINISTRATION_MENU_ITEM,
            XdWidgetPlace.APP_SETTINGS,
            XdWidgetPlace.USER_PROFILE_SETTINGS,
            XdWidgetPlace.USER_CARD,
            XdWidgetPlace.MAIN_MENU_ITEM,
        )
        XdWidgetPlace.all().asSequence().forEach { place ->
            if (place.entity.getProperty("scope") === null) {
                // Membership in the set decides the scope: USER_CARD gets GLOBAL, and any place
                // outside the set gets PROJECT.
                val scope = if (global.contains(place)) XdWidgetScope.GLOBAL else XdWidgetScope.PROJECT
                place.entity.setLink("scope", scope.entity)
            }
        }

        markApplied()
    }
}
