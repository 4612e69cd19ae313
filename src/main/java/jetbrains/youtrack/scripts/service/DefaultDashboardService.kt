/*
 * Creates and persists starter dashboards: a pinned personal one for a user, one for a project, a
 * pinned demo one and an empty guest one. Each public method opens a new dashboard entity and adds
 * widget embeddings through widgetEmbedding. That helper looks up a predefined widget, places it
 * on the grid and stores a JSON config string under one settings key. The config builders fill
 * JSON templates with the service id, the base URL and project data.
 */
package jetbrains.youtrack.scripts.service

import jetbrains.charisma.persistent.app.XdAbstractWidgetEmbedding
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.scripts.attributes.asSettingsAware
import jetbrains.youtrack.scripts.attributes.settingsExtensionType
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboardWidgetEmbedding
import jetbrains.youtrack.scripts.persistent.dashboard.XdProjectDashboard
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.charisma.persistent.security.ringApi
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.api.ring.ringDataStore
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import org.springframework.stereotype.Component

@Component
class DefaultDashboardService {

    /**
     * Sets the user as temporary server principal while the dashboard and its widgets are created.
     * The finally block unsets it both on normal return and on exceptions, such as a missing
     * predefined widget.
     */
    fun createDefaultUserDashboard(user: XdUser): XdDashboard {
        try {
            principalManager.setTemporaryServerPrincipal(user)
            return XdDashboard.new {
                name = localize("XdDefaultUserDashboard.My_Dashboard")
                setPinned(true)
                // Two keys are made, one per widget, and indexes 0 and 1 must stay within this
                // count, so adding a widget means raising it.
                val embeddingKeys = XdAbstractWidgetEmbedding.generateWidgetEmbeddingKeys(2).toList()
                // Grid placement puts the issues list at x=0 and quick notes at x=4, both 4 wide
                // and 4 high, so they sit side by side in one row.
                widgets.add(widgetEmbedding("issue-dashboard-widgets", "youtrack-issues-list", embeddingKeys[0], issuesListConfig(), 0, 0, 4, 4))
                widgets.add(widgetEmbedding("quick-notes", "quick-notes", embeddingKeys[1], quickNotesConfig(), 4, 0, 4, 4))
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    /**
     * Unlike the user dashboard, this runs under the current principal and is not pinned. It uses
     * 2x2 widgets, with the team at x=0 and the issues at x=2.
     */
    fun createDefaultProjectDashboard(project: XdProject): XdProjectDashboard {
        return XdProjectDashboard.new {
            this.project = project
            val embeddingKeys = XdAbstractWidgetEmbedding.generateWidgetEmbeddingKeys(2).toList()
            widgets.add(widgetEmbedding("project-team-dashboard-widgets", "hub-project-team-widget", embeddingKeys[0], projectTeamConfig(project), 0, 0, 2, 2))
            widgets.add(widgetEmbedding("issue-dashboard-widgets", "youtrack-issues-list", embeddingKeys[1], projectIssuesListConfig(project), 2, 0, 2, 2))
        }
    }

    fun createDemoProjectDashboard(name: String, project: XdProject, timeSheetReportId: String): XdDashboard {
        return jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard.new {
            this.name = name
            val embeddingKeys = XdAbstractWidgetEmbedding.generateWidgetEmbeddingKeys(3).toList()
            setPinned(true)
            widgets.add(widgetEmbedding("issue-dashboard-widgets", "youtrack-issues-list", embeddingKeys[0], demoProjectIssuesListConfig(project), 0, 0, 4, 4))
            widgets.add(widgetEmbedding("issue-dashboard-widgets", "youtrack-activities-widget", embeddingKeys[1], activitiesConfig(project), 4, 0, 4, 4))
            // Placed at y=4, directly below the two 4-high widgets, and 8 wide so it spans both of
            // them (x=0..7).
            widgets.add(widgetEmbedding("time-tracking-dashboard-widgets", "time-tracking-report", embeddingKeys[2], timeTrackingConfig(timeSheetReportId), 0, 4, 8, 3))
        }
    }

    fun createGuestUserDashboard(guest: XdUser) {
        // Returns early if any dashboard already has the guest as owner, so repeated calls do not
        // add another once one exists.
        if (XdDashboard.filter { it.owner eq guest }.isNotEmpty)
            return

        try {
            principalManager.setTemporaryServerPrincipal(guest)
            XdDashboard.new {
                name = localize("XdDefaultUserDashboard.Dashboard")
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    private fun widgetEmbedding(appName: String, widgetKey: String, embeddingKey: String, config: String, x: Int, y: Int, w: Int, h: Int): XdDashboardWidgetEmbedding {
        // Fails with IllegalStateException when the app/key pair has no predefined widget, which
        // aborts the calling dashboard creation.
        val widget: XdWidget = XdWidget.find(appName, widgetKey) ?: throw IllegalStateException("Predefined widget \'$widgetKey\' not found")
        val embedding = XdDashboardWidgetEmbedding.new {
            key = embeddingKey
            this.widget = widget
            this.x = x
            this.y = y
            width = w
            height = h
        }
        // Settings are written only after the embedding exists, scoped by the widget's script
        // package and settings extension type. The whole JSON string is stored as one value under
        // WIDGET_CONFIG_SETTING.
        embedding.asSettingsAware(widget.scriptPackage, widget.settingsExtensionType)
                .setSettingValue(WIDGET_CONFIG_SETTING, config)
        return embedding
    }

    /**
     * The multi-line JSON template is flattened by removeSpaceAndNewLine, so a newline plus indent
     * between keys becomes a single space.
     */
    private fun issuesListConfig(): String {
        return """
            {
              "youTrack": {
                "id": "${getRingServiceId()}",
                "homeUrl": "${getYouTrackBaseUrl()}"
              },
              "search": "#issues sort by: updated"
            }
            """.trimIndent().removeSpaceAndNewLine()
    }

    private fun quickNotesConfig(): String {

        // Paragraphs are joined with a backslash-n pair written literally, which is the JSON
        // escape for two newlines, so the message stays a valid one-line JSON string.
        val message = listOf(
                "![Welcome widget banner](welcome.png)",
                "## ${localize("XdDefaultUserDashboard.Welcome_to_your_YouTrack_Dashboard")}",
                localize("XdDefaultUserDashboard.Click_Add_Widget_to_place_a_widget_on_your_dashboard"),
                "**${localize("XdDefaultUserDashboard.Reports")}** ${localize("XdDefaultUserDashboard.add_as_many_reports_as_you_need_to_keep_track_of_your_progress_at_a_glance")}",
                "**${localize("XdDefaultUserDashboard.Quick_Notes")}** ${localize("XdDefaultUserDashboard.quickly_add_simple_reminders_genius_ideas_just_as_you_do_with_sticky_notes")}",
                "**${localize("XdDefaultUserDashboard.Important_Issues")}** ${localize("XdDefaultUserDashboard.add_your_list_of_tasks_current_sprint_issues_critical_issues_or_any_kind_of_issues_list")}",
                localize("XdDefaultUserDashboard.Resize_and_drag_your_widgets_around_the_Dashboard_to_organize_it.")
        ).joinToString("\\n\\n")
        // This string is not passed through removeSpaceAndNewLine, which would delete those
        // backslash-n escapes and merge the paragraphs.
        return """{"message": "$message"}"""
    }

    private fun projectTeamConfig(project: XdProject): String {
        // The team widget takes the project's ring id from ringDataStore as its key and the
        // project name as its display label.
        val hubId = ringDataStore.getProjectRingId(project)
        return """
            {
              "selectedProject": {
                "key": "$hubId",
                "label": "${project.name}"
              }
            }
            """.trimIndent().removeSpaceAndNewLine()
    }

    /**
     * The project name is wrapped in braces inside the query, unlike the demo configs, which use
     * shortName bare.
     */
    private fun projectIssuesListConfig(project: XdProject): String {
        return """
            {
              "youTrack": {
                "id": "${getRingServiceId()}",
                "homeUrl": "${getYouTrackBaseUrl()}"
              },
              "search": "project: {${project.name}} State: Unresolved"
            }
            """.trimIndent().removeSpaceAndNewLine()
    }

    private fun demoProjectIssuesListConfig(project: XdProject): String {
        return """
            {
              "youTrack": {
                "id": "${getRingServiceId()}",
                "homeUrl": "${getYouTrackBaseUrl()}"
              },
              "search": "project: ${project.shortName}",
              "title": "",
              "refreshPeriod": 240
            }
            """.trimIndent().removeSpaceAndNewLine()
    }

    /**
     * Unlike the other issue configs, this one puts the service id, base URL, query and refresh
     * period inside a nested filter object. The list of activity category ids sits in that same
     * object.
     */
    private fun activitiesConfig(project: XdProject): String {
        return """
            {
              "filter": {
                "youTrack": {
                  "id": "${getRingServiceId()}",
                  "homeUrl": "${getYouTrackBaseUrl()}"
                },
                "query": "project: ${project.shortName}",
                "refreshPeriod": 240,
                "categoriesIds": [
                  "IssueCreatedCategory",
                  "ProjectCategory",
                  "SummaryCategory",
                  "DescriptionCategory",
                  "CustomFieldCategory",
                  "LinksCategory",
                  "CommentsCategory"
                ]
              }
            }
            """.trimIndent().removeSpaceAndNewLine()
    }

    /**
     * yAxis is set to issue, and reportId is the caller's time sheet report id inserted as given.
     */
    private fun timeTrackingConfig(timeSheetReportId: String): String {

        return """
            {
              "youTrack": {
                "id": "${getRingServiceId()}",
                "homeUrl": "${getYouTrackBaseUrl()}"
              },
              "yAxis": "issue",
              "reportId": "$timeSheetReportId"
            }
            """.trimIndent().removeSpaceAndNewLine()
    }

    private fun localize(id: String) = localizer.localizedMsg(id)

    /**
     * Any exception from the ring client is swallowed and an empty id is used instead, so building
     * configs does not abort dashboard creation.
     */
    private fun getRingServiceId() = try { ringApi.getRingClient().clientServiceId } catch (e: Exception) { "" }

    private fun getYouTrackBaseUrl() = xdNotificationsConfig.baseUrl

    // Collapses whitespace runs and drops literal "\n" sequences
    private fun String.removeSpaceAndNewLine() = this.replace("\\s+".toRegex(), " ").replace("\\n", "")

    companion object {

        // The single settings key under which widgetEmbedding stores each widget's JSON config.
        private const val WIDGET_CONFIG_SETTING = "customWidgetConfig"
    }
}
