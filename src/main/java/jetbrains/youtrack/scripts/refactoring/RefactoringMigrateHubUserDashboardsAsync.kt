/*
 * Copies Hub dashboards into YouTrack dashboards as a recursive user job that works in batches
 * from a cursor. doAction fetches Hub dashboards page by page and passes each to importDashboard,
 * which sets the owner, name and read/edit grants and then rebuilds the widgets through
 * migrateWidgets. Once a fetch returns no dashboards, doAction instead imports each user's
 * favourite dashboards and their order, using getUserDashboardsOrderMap and then
 * importUserDashboardSettings. migrateWidgets places widgets below any existing ones, using the
 * offset from calculateYOffest. All Hub requests go through filter for paging and through retry
 * for repeated attempts.
 */
package jetbrains.youtrack.scripts.refactoring

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference

import jetbrains.charisma.persistent.app.XdAbstractWidgetEmbedding
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.persistent.security.ringApi
import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.api.dashboard.ProjectTeamDashboardPermission
import jetbrains.jetpass.api.dashboard.UserDashboardPermission
import jetbrains.jetpass.api.dashboard.UserGroupDashboardPermission
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.DashboardClient
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.UserDashboardClient
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.persistent.user.XdAuthorityHolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.order.XdSortOrder
import jetbrains.youtrack.persistent.XdDeletedUser
import jetbrains.youtrack.persistent.profile
import jetbrains.youtrack.refactoring.RefactoringUtil
import jetbrains.youtrack.refactoring.UserJobRecursiveRefactoring
import jetbrains.youtrack.scripts.attributes.asSettingsAware
import jetbrains.youtrack.scripts.attributes.settingsExtensionType
import jetbrains.youtrack.scripts.extensions.key
import jetbrains.youtrack.scripts.persistent.dashboard.XdAbstractDashboard
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboardWidgetEmbedding
import jetbrains.youtrack.scripts.persistent.dashboard.XdProjectDashboard
import jetbrains.youtrack.scripts.persistent.dashboard.dashboardSortOrder

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query

/**
 * Each doAction call advances a cursor that counts Hub dashboards already handled, and returns the
 * cursor for the next run.
 */
class RefactoringMigrateHubUserDashboardsAsync : UserJobRecursiveRefactoring() {
    companion object {
        /**
         * Only this exact permission string grants update rights; any other value grants read
         * access only.
         */
        private const val EDIT = "EDIT"
        /**
         * Field selection for Hub dashboard requests: id, name, data, the owner id and each
         * permission with the id of its user, group or project team, which is what importDashboard
         * reads.
         */
        internal val PARTIAL = Partial.dashboard(
                Partial.Dashboard.ID,
                Partial.Dashboard.NAME,
                Partial.Dashboard.DATA,
                Partial.Dashboard.OWNER(Partial.User.ID),
                Partial.Dashboard.PERMISSIONS(
                        Partial.DashboardPermission.PERMISSION,
                        Partial.UserGroupDashboardPermission.USER_GROUP(Partial.UserGroup.ID),
                        Partial.UserDashboardPermission.USER(Partial.User.ID),
                        Partial.ProjectTeamDashboardPermission.PROJECT_TEAM(Partial.ProjectTeam.ID)
                )
        )
    }

    private val logger = RefactoringUtil.logger

    /**
     * Parses each dashboard's data JSON in importDashboard; it is created on first use.
     */
    private val mapper: ObjectMapper by lazy(RefactoringMigrateHubUserDashboardsAsyncMapperClosure2)

    /**
     * Evaluates to 1000 × 60 = 60,000.
     */
    override val defaultInitialDelay: Long
        get() = 1000L * 60

    override val defaultRecursiveDelay: Long
        get() = 500

    /**
     * Checked only after a whole page, so with pages of 100 one call imports at most 1000
     * dashboards: from cursor 0 it stops when skip reaches 1000.
     */
    override val defaultBatchSize: Long
        get() = 1000L

    override fun initCursor(): Long = 0

    /**
     * Runs in one transaction and returns the next cursor. A call that finds no dashboards at the
     * cursor returns it unchanged after importing user favourites.
     */
    override fun doAction(cursor: Long, batchSize: Long): Long {
        val pageSize = 100
        // Counts every dashboard passed to importDashboard, so the next filter starts right after
        // the last one handled.
        val skip = AtomicReference<Long?>(cursor)
        val currentFilter = AtomicReference<Filter?>(filter(pageSize, cursor.toInt()))
        val client = ringApi.ringClient.dashboardClient
        return transactional {
            var page: DashboardClient.Page? = null
            try {
                do {
                    // The page comes from retry, using the client and the current filter, which is
                    // replaced after each page so the next fetch uses the new offset.
                    page = retry(action = RefactoringMigrateHubUserDashboardsAsyncDoActionClosure1x1(client, currentFilter))
                    // An empty page means no Hub dashboards remain past this offset. The
                    // favourites import therefore runs only on such a call, after the dashboards
                    // have been imported.
                    if (page.items.isEmpty()) {
                        logger.info(RefactoringMigrateHubUserDashboardsAsyncDoActionClosure1x2)
                        // do after import dashboards
                        importUserDashboardSettings()
                        return@transactional cursor
                    }
                    // importDashboard catches its own errors, so skip also advances for a
                    // dashboard that failed to import.
                    page.items.forEach { importDashboard(it); skip.set(skip.get()!! + 1) }
                    // Persists each page's changes before the next request.
                    flush()
                    // The loop continues only while the last page was full (a short page means the
                    // end of the data) and fewer than defaultBatchSize dashboards were handled in
                    // this call.
                    currentFilter.set(filter(pageSize, skip.get()!!.toInt()))
                } while (page!!.items.size == pageSize && skip.get()!! - cursor < defaultBatchSize)
            } catch (e: Exception) {
                // Also reached when a fetch still fails after retry. Skip moves past one position
                // anyway: a call from cursor 300 that fails on its first fetch returns 301.
                logger.error(e, RefactoringMigrateHubUserDashboardsAsyncDoActionClosure1x4)
                skip.set(skip.get()!! + 1)
            }
            logger.info(RefactoringMigrateHubUserDashboardsAsyncDoActionClosure1x5(skip))
            return@transactional skip.get()!!
        }

    }

    /**
     * Reuses a dashboard that matches the Hub id, so a repeated run updates it instead of adding a
     * copy. If the owner cannot be resolved, the deleted-user placeholder becomes the owner.
     * Grants are only added, never removed. Any error is logged, not rethrown.
     */
    private fun importDashboard(hubDashboard: Dashboard) {
        try {
            val dashboardOwner = hubUuidResolver.resolveUser(hubDashboard.owner.id)
                    ?: XdDeletedUser.get()
            // Looks up a dashboard matching hubDashboard.id, creating one from the Hub dashboard
            // when there is none.
            val ytDashboard = XdDashboard.query(RefactoringMigrateHubUserDashboardsAsyncImportDashboardYtDashboardClosure eq hubDashboard.id).firstOrNull()
                    ?: XdDashboard.new(RefactoringMigrateHubUserDashboardsAsyncImportDashboardYtDashboardClosure2(hubDashboard))
            ytDashboard.name = hubDashboard.name
            ytDashboard.owner = dashboardOwner
            // With null permissions, no grants are added.
            hubDashboard.permissions?.forEach {
                // Project teams resolve to groups as well. Unknown permission types or unresolved
                // ids give null, and no grant is added for them.
                val subj: XdAuthorityHolder? = when (it) {
                    is UserDashboardPermission -> hubUuidResolver.resolveUser(it.user.id)
                    is ProjectTeamDashboardPermission -> hubUuidResolver.resolveGroup(it.projectTeam.id)
                    is UserGroupDashboardPermission -> hubUuidResolver.resolveGroup(it.userGroup.id)
                    else -> null
                }
                // An edit grant adds both update and read rights for the user or group.
                if (it.permission == EDIT) {
                    if (subj is XdUser) {
                        ytDashboard.permittedUpdateUsers.add(subj)
                        ytDashboard.permittedReadUsers.add(subj)
                    } else if (subj is XdUserGroup) {
                        ytDashboard.permittedUpdateGroups.add(subj)
                        ytDashboard.permittedReadGroups.add(subj)
                    }
                } else {
                    if (subj is XdUser) {
                        ytDashboard.permittedReadUsers.add(subj)
                    } else if (subj is XdUserGroup) {
                        ytDashboard.permittedReadGroups.add(subj)
                    }
                }
            }
            // migrateWidgets runs with resetWidgets left at true, so the dashboard's earlier
            // widgets are replaced by those in the Hub data.
            val dashboardJsonNode = mapper.readTree(hubDashboard.data)
            migrateWidgets(ytDashboard, dashboardJsonNode)
        } catch (e: Exception) {
            logger.error(e, RefactoringMigrateHubUserDashboardsAsyncImportDashboardClosure2(hubDashboard))
        }
    }

    /**
     * For each Hub user with favourites, pins those dashboards and replaces the user's dashboard
     * sort order with them. Users that do not resolve are skipped with a warning. An error for one
     * user is logged and the next user is processed.
     */
    private fun importUserDashboardSettings() {
        logger.info(RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsClosure)
        try {
            val userDashboardsOrder = getUserDashboardsOrderMap()
            val counter = AtomicReference<Int?>(0)
            userDashboardsOrder.forEach {
                val userUuid = it.key
                val dashboardsOrder = it.value
                try {
                    val user = hubUuidResolver.resolveUser(userUuid)
                    if (user == null) {
                        logger.warn("Cannot resolve user $userUuid to save dashboards order settings")
                        return@forEach
                    }
                    // After sorting, each Hub dashboard id is looked up among migrated dashboards.
                    // Ids with no migrated dashboard drop out of both the pinning and the order.
                    val dashboards = dashboardsOrder
                            .sortedWith(RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsInlinedSortedByClosure())
                            .mapNotNull { XdDashboard.query(RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsDashboardsClosure2x1 eq it.first).firstOrNull() }
                            .onEach { dash ->
                                // dashboard favorite instead of pinned
                                dash.setPinned(true, user)
                            }
                    // Creates the sort order on first use and attaches it to the profile.
                    val order = user.profile.dashboardSortOrder ?: XdSortOrder.new().also {
                        user.profile.dashboardSortOrder = it
                    }
                    // Replaces the whole stored order with the found dashboards.
                    order.order = dashboards
                    counter.set(counter.get()!! + 1)
                    // Flushes after every 1000th user that was processed (1000, 2000, …), not
                    // after users that were skipped or failed.
                    if (counter.get()!! % 1000 == 0) {
                        flush()
                        logger.info(RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsClosure2(counter))
                    }
                } catch (e: Exception) {
                    logger.error(e, RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsClosure3(userUuid))
                }
            }
            logger.info(RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsClosure4)
            userDashboardsOrder.clear()
        } catch (e: Exception) {
            logger.error(e, RefactoringMigrateHubUserDashboardsAsyncImportUserDashboardSettingsClosure5)
        }
    }

    /**
     * Maps each Hub user id to the (dashboard id, ordinal) pairs of that user's favourite
     * dashboards, reading 100 entries per request until a page comes back short. Entries without a
     * user, dashboard or ordinal are logged and skipped. Non-favourite entries are skipped without
     * a log line.
     */
    private fun getUserDashboardsOrderMap(): MutableMap<String, LinkedList<Pair<String, Int>>> {
        val client = ringApi.ringClient.userDashboardClient
        val partial = Partial.userDashboard(
                Partial.UserDashboard.USER(Partial.User.ID),
                Partial.UserDashboard.DASHBOARD(Partial.Dashboard.ID),
                Partial.UserDashboard.FAVORITE,
                Partial.UserDashboard.ORDINAL
        )
        val pageSize = 100
        var skip = 0
        val currentFilter = AtomicReference<Filter?>(filter(pageSize, skip))
        var page: UserDashboardClient.Page?
        val userDashBoardsOrder = mutableMapOf<String, LinkedList<Pair<String, Int>>>()
        do {
            // A null page counts as zero items, which also ends the loop.
            page = retry(action = RefactoringMigrateHubUserDashboardsAsyncGetUserDashboardsOrderMapClosure(client, currentFilter, partial))
            page?.items?.forEach { userDashboard ->
                try {
                    if (userDashboard.user?.id != null && userDashboard.dashboard?.id != null && userDashboard.ordinal != null) {
                        if (userDashboard.isFavorite == true) {
                            userDashBoardsOrder.getOrPut(userDashboard.user?.id!!) { LinkedList() }
                                    .add(userDashboard.dashboard?.id!! to userDashboard.ordinal!!)
                        }
                    } else {
                        logger.warn("Skip user dashboard order settings for user ${userDashboard.user?.id}")
                    }
                } catch (e: Exception) {
                    logger.error(e, RefactoringMigrateHubUserDashboardsAsyncGetUserDashboardsOrderMapClosure3)
                }
            }
            // The offset moves by a whole page, however many entries on it were kept.
            skip += pageSize
            currentFilter.set(filter(pageSize, skip))
        } while ((page?.items?.size ?: 0) == pageSize)
        return userDashBoardsOrder
    }
}

/**
 * Size used when a widget's grid gives no width or height.
 */
private const val DEFAULT_WIDTH = 2
private const val DEFAULT_HEIGHT = 2

/**
 * Creates one embedding per JSON widget that can be matched to an installed app widget. With
 * resetWidgets, existing embeddings are deleted first, so the offset is 0. Otherwise new widgets
 * go below the existing ones.
 */
fun migrateWidgets(ytDashboard: XdAbstractDashboard, data: JsonNode, resetWidgets: Boolean = true) {
    val logger = RefactoringUtil.logger
    if (resetWidgets) {
        ytDashboard.widgets.asSequence().forEach { it.delete() }
        ytDashboard.widgets.clear()
    }
    val yOffset = calculateYOffest(ytDashboard)
    data.get("widgets")?.toList()?.let { widgets ->
        val widgetKeys = LinkedList(XdAbstractWidgetEmbedding.generateWidgetEmbeddingKeys(widgets.size))
        widgets.forEachIndexed { index, widget ->
            try {
                // Uses "id", or the directive name for report widgets that lack an id. Any other
                // widget without an id is skipped.
                val widgetId = widget.get("id")?.asText() ?: (if (widget.get("directive")?.asText() == "widget-youtrack-report") "widget-youtrack-report" else null)
                if (widgetId == null) {
                    logger.warn { "Unable to migrate widget for dashboard '${ytDashboard.xdId}' since widget id is null: $widget}" }
                } else {
                    // Falls back to the widget id itself when no app is mapped for it.
                    val targetAppName = RefactoringHubWidgetsToAppWidgetsMigration.HUB_WIDGETS_TO_APP_MAP[widgetId] ?: widgetId
                    // Only the TeamCity widgets app is installed on demand when missing. Any other
                    // missing app skips the widget.
                    val ytApp = XdPlugin.find(targetAppName) ?: if (targetAppName == "teamcity-dashboard-widgets") installPackedApp(targetAppName) else null
                    if (ytApp == null) {
                        logger.warn { "Cannot find corresponding '$targetAppName' app for Hub widget '$widgetId'" }
                    } else {
                        // Matches the widget by key equal to the Hub widget id, not by the app
                        // name.
                        val ytWidget = ytApp.widgets.filter { it.key eq widgetId }.firstOrNull()
                        if (ytWidget == null) {
                            logger.warn { "Cannot migrate Hub widget '$widgetId', widget not found in '$targetAppName' app. ${ytDashboard.printInfo}" }
                        } else {
                            val grid = widget.get("grid")
                            // Without a grid, widgets fall into two columns: index 0 goes to
                            // (0,0), 1 to (2,0), 2 to (0,2) and 3 to (2,2), with yOffset then
                            // added to y.
                            val x = grid?.get("x")?.asInt() ?: (index % 2 * 2)
                            val y = yOffset + (grid?.get("y")?.asInt() ?: (index / 2 * 2))
                            val width = grid?.get("width")?.asInt() ?: DEFAULT_WIDTH
                            val height = grid?.get("height")?.asInt() ?: DEFAULT_HEIGHT
                            // Report widgets keep their whole config. Others keep only the
                            // customWidgetConfig node, stored in both cases as JSON text.
                            val config: String? = if (widgetId == "widget-youtrack-report") widget.get("config")?.toString() else widget.get("config")?.get("customWidgetConfig")?.toString()
                            val embedding = XdDashboardWidgetEmbedding.new(ytDashboard, ytWidget, widgetKeys.poll(), x, y, width, height)
                            // A failure to store settings is only logged, and the embedding is
                            // still added.
                            if (config != null) {
                                try {
                                    embedding.asSettingsAware(ytApp, ytWidget.settingsExtensionType)
                                            .setSettingValue("customWidgetConfig", config)
                                } catch (e: Exception) {
                                    logger.warn(e) { "Failed to set widget settings (config) for dashboard ${ytDashboard.xdId}: '$config'" }
                                }
                            }
                            ytDashboard.widgets.add(embedding)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure on one widget is logged and the remaining widgets are still migrated.
                logger.error("Failed to migrate dashboard widget '${widget.get("id")?.asText()}' on dashboard ${ytDashboard.printInfo}", e)
            }
        }
    }
}

/**
 * Returns the lowest free row: the maximum of y + height. For example, widgets at y=0 with height
 * 2 and at y=2 with height 3 give 5. Returns 0 when there are no widgets or reading them fails.
 */
private fun calculateYOffest(ytDashboard: XdAbstractDashboard): Int  {
    if (ytDashboard.widgets.isEmpty) return 0
    return try {
        ytDashboard.widgets.asSequence().fold(0, operation =  {offest: Int, widget: XdDashboardWidgetEmbedding ->
            val totalHeight = widget.y + widget.height
            if (totalHeight >= offest) totalHeight else offest
        })
    } catch (e: Exception) {
        0
    }
}

/**
 * Text for log messages. It is empty for dashboard types other than user and project dashboards.
 */
val XdAbstractDashboard.printInfo: String
    get() = when (this) {
        is XdDashboard -> "Dashboard '$uuid' for user '${owner.login}'."
        is XdProjectDashboard -> "Dashboard for project '${project.key}'."
        else -> ""
    }

/**
 * top is the page size and skip is the number of items passed over.
 */
fun filter(top: Int, skip: Int): Filter {
    val filter = Filter()
    filter.top(top)
    filter.skip(skip)
    return filter
}

/**
 * After a failed attempt, sleeps 2000 ms and recurses with countdown − 1. At countdown 0, one more
 * direct call lets its exception escape. The default of 5 therefore makes up to 7 calls with 6
 * pauses, about 12 s in all. Only Exception subclasses are retried.
 */
fun <T : Any?> retry(countdown: Int = 5, action: () -> T): T {
    try {
        return action()
    } catch (e: Exception) {
        Thread.sleep(2000L)
        return if (countdown > 0) retry(countdown - 1, action) else action()
    }
}
