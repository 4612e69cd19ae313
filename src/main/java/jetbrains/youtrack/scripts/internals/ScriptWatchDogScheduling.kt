/*
 * Scheduled job that, every ten minutes, switches off tracing for plugin entries whose trace was
 * enabled more than a day ago.
 */
package jetbrains.youtrack.scripts.internals

import java.util.concurrent.TimeUnit
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.scheduling.AbstractScheduling
import jetbrains.youtrack.scheduling.LocalCronScheduling
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

@LocalScoped
@Service
class ScriptWatchDogScheduling : LocalCronScheduling() {

    override val cron = "0 0/10 * * * ?" // every 10 minutes

    companion object {
        private val DEFAULT_TRACE_TIMEOUT = TimeUnit.DAYS.toMillis(1)
    }

    override fun execute() {
        watchForTracedRules()
    }

    private fun watchForTracedRules() {
        // The cutoff is now minus 86,400,000 ms; an entry enabled at 09:00 yesterday is switched
        // off by the first run after 09:00 today.
        val start = System.currentTimeMillis() - DEFAULT_TRACE_TIMEOUT
        // rules whose trace has been enabled for longer than the timeout
        val toBeTurnedOff = XdPluginEntry
            .filter { it.traceEnabledTime lt start }
            .toList()
        toBeTurnedOff.forEach { ruleEntry ->
            try {
                ruleEntry.traceEnabled = false
                ruleEntry.traceEnabledTime = null
                // Each entry is flushed on its own, so a failing entry is logged and its change
                // reverted while earlier entries stay saved and later ones are still tried.
                flush()
            } catch (e: Exception) {
                AbstractScheduling.logger.error("can't turn off trace for \'${ruleEntry.fullName}\' rule", e)
                revert()
            }
        }

    }
}
