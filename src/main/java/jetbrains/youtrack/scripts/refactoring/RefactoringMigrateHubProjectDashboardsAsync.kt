/*
 * Copies project dashboard settings from Hub into YouTrack project dashboards as a background
 * refactoring job. doAction runs the import in one transaction. The import pages through Hub
 * projects 100 at a time, resolves each by key to a YouTrack project and finds or creates its
 * dashboard. It parses the Hub dashboard JSON and passes it to migrateWidgets when
 * shouldMigrateWidgets allows. Changes are flushed after each page, and errors are logged rather
 * than rethrown.
 */
package jetbrains.youtrack.scripts.refactoring

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import jetbrains.charisma.persistent.security.ringApi
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.refactoring.RefactoringUtil
import jetbrains.youtrack.refactoring.UserJobRecursiveRefactoring
import jetbrains.youtrack.scripts.persistent.dashboard.XdProjectDashboard

import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size

class RefactoringMigrateHubProjectDashboardsAsync: UserJobRecursiveRefactoring() {

    private val logger = RefactoringUtil.logger
    private val mapper by lazy { ObjectMapper() }

    /**
     * 1000 ms times 60 gives 60,000 ms, one minute.
     */
    override val defaultInitialDelay = 1000L * 60
    override val defaultRecursiveDelay = 500L

    override fun initCursor() = 0L

    /**
     * The cursor and batch size are ignored: each run imports everything and returns 0. A failure
     * anywhere in the transaction is only logged.
     */
    override fun doAction(cursor: Long, batchSize: Long): Long {
        logger.info { "Starting project dashboards migration from Hub" }

        try {
            transactional {
                importProjectDashboards()
            }
        } catch (e: Exception) {
            logger.warn(e) { "Can't import PROJECT DASHBOARD settings from Hub" }
        }

        logger.info { "Project dashboards migration from Hub has been finished" }
        return 0L
    }

    private fun importProjectDashboards() {
        val client = ringApi.ringClient.projectClient

        val pageFields = Partial.project(Partial.Project.NAME, Partial.Project.KEY, Partial.Project.DASHBOARD)
        val pageSize = 100
        var skip = 0
        // skip goes 0, 100, 200 and so on. With 250 projects the third page holds 50, so the loop
        // ends.
        var pageFilter = filter(pageSize, skip)

        do {
            val page = client.getProjectPage(pageFilter, pageFields)

            for (project in page.projects) {
                // A failure on one project is logged, and the loop goes on with the next project.
                try {
                    if (project.key == null) {
                        logger.info { "Skip project '${project.name}' without key" }
                        continue
                    }

                    val ytProject = XdProject.findByKey(project.key) ?: run {
                        logger.warn { "Cannot resolve XdProject '${project.key}' by Hub UUID" }
                        continue
                    }

                    // The dashboard record is found or created before the Hub dashboard is checked
                    // for null. A project with no Hub dashboard still gets one.
                    val ytDashboard = XdProjectDashboard.findOrNew(
                            XdProjectDashboard.query(XdProjectDashboard::project eq ytProject)
                    ) { this.project = ytProject }

                    val dashboard = project.dashboard ?: continue
                    val hubDashboard = mapper.readTree(dashboard)

                    if (!shouldMigrateWidgets(hubDashboard, ytDashboard)) {
                        continue
                    }

                    migrateWidgets(ytDashboard, hubDashboard, false)
                } catch (e: Exception) {
                    logger.warn(e) { "Cannot migrate project dashboard from Hub for ${project.key} project" }
                }
            }

            // Flushing once per page keeps each page's changes together before the next request.
            flush()
            logger.info { "${skip + page.items.size} of ${page.total} project dashboards have been successfully imported" }
            skip += pageSize
            pageFilter = filter(pageSize, skip)
        } while (page.projects.size == pageSize)
    }

    // Migrate only when Hub has widgets and their count differs from the YouTrack dashboard
    private fun shouldMigrateWidgets(hubDashboard: JsonNode, ytDashboard: XdProjectDashboard): Boolean {
        // A missing "widgets" field counts as 0. If Hub has 3 widgets, a YouTrack dashboard with 3
        // is skipped and one with 0 is migrated.
        val widgetCount = hubDashboard["widgets"]?.toList()?.size ?: 0
        return widgetCount > 0 && ytDashboard.widgets.size() != widgetCount
    }

}
