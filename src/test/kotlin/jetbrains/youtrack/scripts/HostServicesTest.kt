/*
 * Checks what the host runs for the scripts module outside request handling: the scripts debugger,
 * script metrics over JMX, audit lines, the trace watchdog, registered beans and refactorings.
 * Periodic work is started on demand by triggering its Quartz job under the name derived from its
 * class, and the result is then awaited with TestHost.waitFor. System properties act as feature
 * switches and thresholds, and they are set only for the duration of a block. Entities are created
 * and read inside transactions on the host's store through inStore.
 */
package jetbrains.youtrack.scripts

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.plugin.PluggedDataMergeHandler
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.refactoring.XdAppliedRefactoring
import jetbrains.youtrack.scheduling.quartzScheduler
import jetbrains.youtrack.scripts.TestHost.get
import jetbrains.youtrack.scripts.TestHost.importApp
import jetbrains.youtrack.scripts.TestHost.post
import jetbrains.youtrack.scripts.TestHost.zip
import jetbrains.youtrack.scripts.debug.BreakpointsTimerService
import jetbrains.youtrack.scripts.debug.DebuggerInstrument
import jetbrains.youtrack.scripts.debug.debugEnvironment
import jetbrains.youtrack.scripts.debug.userDebugPropertiesMap
import jetbrains.youtrack.scripts.internals.ScriptWatchDogScheduling
import jetbrains.youtrack.scripts.metrics.ScriptMetricsExporter
import jetbrains.youtrack.scripts.metrics.ScriptMetricsReporter
import jetbrains.youtrack.scripts.metrics.diagnostics.ScriptDiagnosticsProvider
import jetbrains.youtrack.scripts.persistent.PluggedDataMergeHandlerImpl
import jetbrains.youtrack.scripts.persistent.ScriptsUserMergeHandler
import jetbrains.youtrack.scripts.refactoring.RefactoringHubWidgetsToAppWidgetsMigration
import jetbrains.youtrack.scripts.refactoring.RingContextAppRefactoringsList
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.Logger
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.quartz.jobs.JobDataMap
import org.quartz.triggers.CronTrigger
import java.lang.management.ManagementFactory
import javax.management.ObjectName
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** What the host runs of the module besides requests: the scripts debugger, metrics, audit and housekeeping, refactorings. */
class HostServicesTest {
    /**
     * Read from TestHost.host on every access rather than captured once.
     */
    private val context get() = TestHost.host.context

    /**
     * Runs the block in a transaction on the host's store and returns its result, so entities are
     * created or read only inside it.
     */
    private fun <T> inStore(block: () -> T): T = TestHost.host.store.transactional { block() }

    private fun json(body: String) = ObjectMapper().readTree(body)

    /**
     * The Quartz job name is the scheduling class's full name after a fixed prefix, as in
     * "localScheduling-jetbrains.youtrack.scripts.metrics.ScriptMetricsExporter".
     */
    private fun jobName(scheduling: Class<*>) = "localScheduling-" + scheduling.name

    /** Fires the periodic task now through the host's scheduler. */
    private fun fire(scheduling: Class<*>) = quartzScheduler.triggerJob(jobName(scheduling), JobDataMap())

    /**
     * Sets each property only while block runs, and the finally clears them, so later tests see
     * them unset even when the block throws.
     */
    private fun <T> withSettings(vararg settings: Pair<String, String>, block: () -> T): T {
        settings.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            return block()
        } finally {
            settings.forEach { (key, _) -> System.clearProperty(key) }
        }
    }

    @Test
    fun `with its flag on, the scripts debugger gives a root or a project editor a token and a devtools URL`() {
        importApp(zip(mapOf("manifest.json" to """{"name":"debug-app","version":"1.0.0"}""", "main.js" to "exports.rule = {};")))
        inStore {
            // The role holds UPDATE_PROJECT and is assigned in the global scope, which makes
            // debug-editor a project editor. debug-plain gets no role and is refused below.
            val editor = XdRole.new { name = "debug-editor" }.apply { addPermission(Permission.UPDATE_PROJECT) }
            XdAssignedRole.new { holder = XdUser.new { login = "debug-editor" }; role = editor; scope = XdGlobalScope.get() }
            XdUser.new { login = "debug-plain" }
        }
        // With the feature flag unset, the debugger endpoint answers 404.
        assertEquals(404, get("debug/scripts/json").statusCode())
        withSettings("jetbrains.youtrack.feature.enableScriptsDebugger" to "true", "jetbrains.youtrack.baseUrl" to "http://127.0.0.1:1") {
            for (user in listOf("root", "debug-editor")) {
                val info = json(get("debug/scripts/json", user).body())[0]
                val token = info["id"].asText()
                assertEquals("devtools://devtools/bundled/js_app.html?ws=127.0.0.1:1/debug/$token", info["devtoolsFrontendUrl"].asText())
                // The token handed out is the one stored for that user, read in a transaction
                // because the map's keys are user entities.
                assertEquals(token, inStore { userDebugPropertiesMap.entries.single { it.key.login == user }.value.token })
            }
            assertEquals(403, get("debug/scripts/json", "debug-plain").statusCode())
        }
        assertTrue(DebuggerInstrument.INSTRUMENT_ID in debugEnvironment.env.instruments)
        // The breakpoint timer's job has at least one trigger scheduled.
        assertTrue(quartzScheduler.getTriggersOfJob(jobName(BreakpointsTimerService::class.java)).isNotEmpty())
    }

    @Test
    fun `script metrics are read over JMX, and a run of the exporter registers the per-script MBeans`() {
        importApp(zip(mapOf("manifest.json" to """{"name":"metrics-app","version":"1.0.0"}""",
            "handler.js" to "exports.httpHandler = { endpoints: [{ scope: 'global', method: 'GET', path: 'x', handle: function(ctx) {} }] };")))
        // One call of the handler, so its metrics line below counts 1.
        assertEquals(200, get("extensionEndpoints/metrics-app/handler/x").statusCode())
        val jmx = ManagementFactory.getPlatformMBeanServer()
        // Calls getTopActionMetricsInCsv with a limit of 10 on the platform MBean server. The
        // parameter type is given as "int", so the boxed 10 is matched to the primitive signature.
        val csv = jmx.invoke(ObjectName("jetbrains.youtrack:type=\"Workflow\",name=\"ScriptsTelemetry\""), "getTopActionMetricsInCsv",
            arrayOf(10), arrayOf("int")) as String
        // Each CSV line starts with the script's full name, its kind and its run count, here
        // "metrics-app/handler, http-handler, 1,".
        assertTrue(csv.lines().any { it.startsWith("metrics-app/handler, http-handler, 1,") }, csv)

        val ruleMBeans = ObjectName("jetbrains.youtrack:type=\"Workflow\",name=\"Rule\",script=\"metrics-app/handler\"")
        // With the threshold set to -1, one exporter run is expected to register this script's
        // Rule MBean.
        withSettings("jetbrains.youtrack.script.metrics.exporter.ruleTotalDurationThresholdMs" to "-1") {
            fire(ScriptMetricsExporter::class.java)
            // triggerJob only schedules the job, so its effect is awaited rather than checked at
            // once.
            assertTrue(TestHost.waitFor { jmx.isRegistered(ruleMBeans) })
        }
        // TotalCount agrees with the single handler call made above.
        assertEquals(1L, jmx.getAttribute(ruleMBeans, "TotalCount"))
        val reporter = quartzScheduler.getTriggersOfJob(jobName(ScriptMetricsReporter::class.java)).single() as CronTrigger
        assertEquals(TestHost.METRICS_CRON, reporter.cronExpression)
        // Exactly four diagnostics provider beans are expected in the host's context.
        assertEquals(4, context.getBeansOfType(ScriptDiagnosticsProvider::class.java).size)
    }

    @Test
    fun `app, script and configuration changes are audited, old traces are turned off, apps show their tags`() {
        val lines = mutableListOf<String>()
        // Collects the formatted message of every event on the security logger. start() is needed
        // because Log4j does not hand events to an appender that has not been started.
        val appender = object : AbstractAppender("audit", null, null, true, Property.EMPTY_ARRAY) {
            override fun append(event: LogEvent) { lines += event.message.formattedMessage }
        }.apply { start() }
        (LogManager.getLogger("security") as Logger).addAppender(appender)
        val id = json(importApp(zip(mapOf("manifest.json" to """{"name":"audit-app","version":"1.0.0"}""",
            "settings.json" to """{"type":"object","properties":{"a":{"type":"string"}}}""",
            "main.js" to "exports.httpHandler = { endpoints: [] };"))).body())["id"].asText()
        val scriptId = json(get("admin/apps/$id?fields=pluggableObjects(id)").body())["pluggableObjects"][0]["id"].asText()
        post("admin/scripts/$scriptId", """{"script":"exports.httpHandler = { endpoints: [{ scope: 'global', method: 'GET', path: 'y', handle: function(ctx) {} }] };"}""")
        val app = json(post("admin/apps/$id?fields=tags(name),settingsFile(updatedBy(login))",
            """{"settingsFile":{"content":"{\"type\":\"object\",\"properties\":{}}"}}""").body())
        (LogManager.getLogger("security") as Logger).removeAppender(appender)
        // Importing logs the package and its script, and the script POST logs an update. The
        // settings file change adds no line, as the exact list shows.
        assertEquals(listOf("New script package [audit-app] created", "Script [main] created.", "Script [main] script updated"), lines)
        assertEquals("root", app["settingsFile"]["updatedBy"]["login"].asText())
        // The app is tagged after what its script exports, an httpHandler.
        assertEquals("HTTP handler", app["tags"][0]["name"].asText())

        // Turns tracing on with a start time 86,500,000 ms (just over 24 hours) before now, old
        // enough for the watchdog run below to turn it off, as the wait after it expects.
        inStore { XdPluginEntry.findByFullName("audit-app/main")!!.apply { traceEnabled = true; traceEnabledTime = System.currentTimeMillis() - 86_500_000 } }
        fire(ScriptWatchDogScheduling::class.java)
        // The watchdog job runs on the scheduler's thread, so the flag is polled in fresh
        // transactions until it turns false.
        assertTrue(TestHost.waitFor { inStore { !XdPluginEntry.findByFullName("audit-app/main")!!.traceEnabled } })

        assertTrue(context.getBeansOfType(UserMergeHandler::class.java).values.any { it is ScriptsUserMergeHandler })
        // Exactly one data merge handler is expected, and it must be this module's implementation.
        assertTrue(context.getBeansOfType(PluggedDataMergeHandler::class.java).values.single() is PluggedDataMergeHandlerImpl)
        assertTrue(context.getBeansOfType(StatisticsFeatureDescription::class.java).keys.containsAll(listOf("issueImported", "issueCopiedFromWorkflow")))
    }

    @Test
    fun `the registered refactorings run once at the start and not again on the same store`() {
        val name = RefactoringHubWidgetsToAppWidgetsMigration::class.java.name
        // Counts the stored records of the migration by its class name, each in its own
        // transaction.
        fun applied() = inStore { XdAppliedRefactoring.filter { it.name eq name }.size() }
        TestHost.host
        assertEquals(1, applied())
        // Applying the list again on the same store leaves the count at 1.
        context.getBean(RingContextAppRefactoringsList::class.java).applyRefactorings()
        assertEquals(1, applied())
    }
}
