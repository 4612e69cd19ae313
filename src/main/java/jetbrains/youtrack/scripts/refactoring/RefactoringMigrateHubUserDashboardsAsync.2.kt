package jetbrains.youtrack.scripts.refactoring

import com.fasterxml.jackson.databind.JsonNode

import java.util.LinkedList

import jetbrains.charisma.persistent.app.XdAbstractWidgetEmbedding
import jetbrains.jetpass.client.Filter
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.RefactoringUtil
import jetbrains.youtrack.scripts.attributes.asSettingsAware
import jetbrains.youtrack.scripts.attributes.getSettingsExtensionType
import jetbrains.youtrack.scripts.extensions.key
import jetbrains.youtrack.scripts.persistent.dashboard.XdAbstractDashboard
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboard
import jetbrains.youtrack.scripts.persistent.dashboard.XdDashboardWidgetEmbedding
import jetbrains.youtrack.scripts.persistent.dashboard.XdProjectDashboard

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty

private const val DEFAULT_WIDTH = 2
private const val DEFAULT_HEIGHT = 2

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
                val widgetId = widget.get("id")?.asText() ?: (if (widget.get("directive")?.asText() == "widget-youtrack-report") "widget-youtrack-report" else null)
                if (widgetId == null) {
                    logger.warn { "Unable to migrate widget for dashboard '${ytDashboard.xdId}' since widget id is null: $widget}" }
                } else {
                    val targetAppName = RefactoringHubWidgetsToAppWidgetsMigration.HUB_WIDGETS_TO_APP_MAP[widgetId] ?: widgetId
                    val ytApp = XdPlugin.find(targetAppName) ?: if (targetAppName == "teamcity-dashboard-widgets") installPackedApp(targetAppName) else null
                    if (ytApp == null) {
                        logger.warn { "Cannot find corresponding '$targetAppName' app for Hub widget '$widgetId'" }
                    } else {
                        val ytWidget = ytApp.widgets.filter { it.key eq widgetId }.firstOrNull()
                        if (ytWidget == null) {
                            logger.warn { "Cannot migrate Hub widget '$widgetId', widget not found in '$targetAppName' app. ${ytDashboard.printInfo}" }
                        } else {
                            val grid = widget.get("grid")
                            val x = grid?.get("x")?.asInt() ?: (index % 2 * 2)
                            val y = yOffset + (grid?.get("y")?.asInt() ?: (index / 2 * 2))
                            val width = grid?.get("width")?.asInt() ?: DEFAULT_WIDTH
                            val height = grid?.get("height")?.asInt() ?: DEFAULT_HEIGHT
                            val config: String? = if (widgetId == "widget-youtrack-report") widget.get("config")?.toString() else widget.get("config")?.get("customWidgetConfig")?.toString()
                            val embedding = XdDashboardWidgetEmbedding.new(ytDashboard, ytWidget, widgetKeys.poll(), x, y, width, height)
                            if (config != null) {
                                try {
                                    embedding.asSettingsAware(ytApp, ytWidget.getSettingsExtensionType())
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
                logger.error("Failed to migrate dashboard widget '${widget.get("id")?.asText()}' on dashboard ${ytDashboard.printInfo}", e)
            }
        }
    }
}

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

val XdAbstractDashboard.printInfo: String
    get() = when (this) {
        is XdDashboard -> "Dashboard '$uuid' for user '${owner.login}'."
        is XdProjectDashboard -> "Dashboard for project '${project.key}'."
        else -> ""
    }

fun filter(top: Int, skip: Int): Filter {
    val filter = Filter()
    filter.top(top)
    filter.skip(skip)
    return filter
}

fun <T : Any?> retry(countdown: Int = 5, closure: () -> T): T {
    try {
        return closure()
    } catch (e: Exception) {
        Thread.sleep(2000L)
        return if (countdown > 0) retry(countdown - 1, closure) else closure()
    }
}
