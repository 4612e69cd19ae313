// Stand-in for the Hub REST client (jetbrains.jetpass.client.accounts): the dashboard, user dashboard, project and
// widget clients give pages of Hub items. There is no Hub here: every page is empty.
package jetbrains.jetpass.client.accounts

import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.client.BaseFilter
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.rest.dto.WidgetJSON

class DashboardClient {
    class Page(val items: List<Dashboard> = emptyList(), val total: Int = items.size)

    /**
     * This and the other page methods here ignore filter and partial, which the real Hub client
     * sends as paging and field selection; each page they give has no items and a total of 0.
     */
    fun getDashboardPage(filter: BaseFilter?, partial: FieldPartial?): Page = Page()
}

class UserDashboardClient {
    class UserDashboardRef(val id: String?)

    class UserDashboard(
        val user: UserDashboardRef? = null,
        val dashboard: UserDashboardRef? = null,
        val ordinal: Int? = null,
        val isFavorite: Boolean? = null
    )

    class Page(val items: List<UserDashboard> = emptyList(), val total: Int = items.size)

    fun getUserDashboardPage(filter: BaseFilter?, partial: FieldPartial?): Page = Page()
}

class ProjectClient {
    class HubProject(val key: String? = null, val name: String? = null, val dashboard: String? = null)

    class Page(val projects: List<HubProject> = emptyList(), val total: Int = projects.size) {
        val items: List<HubProject> get() = projects
    }

    fun getProjectPage(filter: BaseFilter?, partial: FieldPartial?): Page = Page()
}

class WidgetClient {
    class Page(val widgets: List<WidgetJSON> = emptyList(), val total: Int = widgets.size)

    fun getWidgetPage(filter: BaseFilter?, partial: FieldPartial?): Page = Page()
}

/** The Hub client of the service. */
class RingClient {
    val clientServiceId: String get() = System.getProperty("jetbrains.youtrack.hub.serviceId", "youtrack")

    val dashboardClient = DashboardClient()

    val userDashboardClient = UserDashboardClient()

    val projectClient = ProjectClient()

    val widgetClient = WidgetClient()
}
