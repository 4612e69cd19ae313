/*
 * This Spring component registers the two extension properties from DashboardPinExtKt with the
 * data model, so the pin box and user profile entity types get their dashboard links.
 */
package jetbrains.youtrack.scripts.persistent.dashboard

import jetbrains.youtrack.persistent.XdPinBox
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import org.springframework.stereotype.Component
import kotlin.reflect.KProperty1

@Component
class DashboardPinExt : XdModelPlugin {
    override val typeExtensions: List<KProperty1<out XdEntity, *>>
        get() = listOf(
                XdPinBox::pinnedDashboards,
                XdUserProfile::dashboardSortOrder
        )
}
