/*
 * Runs a periodic marketplace update check as a local cron job. Each run calls fillNewUpdates on
 * the repository service and then logs the cron expression in use.
 */
package jetbrains.youtrack.scripts.marketplace

import java.util.Random
import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.scheduling.LocalCronScheduling
import kotlin.LazyThreadSafetyMode
import mu.KLogging
import org.springframework.stereotype.Component

@Component
@LocalScoped
class CheckForAppUpdateScheduling: LocalCronScheduling() {
    companion object: KLogging() {
        internal fun generateCron(): String {
            val minute = Random().nextInt(60)
            val hour = Random().nextInt(24)
            // nextInt(1000) yields 0 to 999, so 501 to 999 picks Saturday and 0 to 500 picks
            // Sunday. Minute 7 and hour 3 give "0 7 3 ? * SAT".
            val dayOfWeek = if (Random().nextInt(1000) > 500) "SAT" else "SUN"
            return "0 $minute $hour ? * $dayOfWeek"
        }
    }

    /**
     * Evaluated once, on first access. The configured parameter takes priority, and generateCron
     * still runs to produce the default argument.
     */
    override val cron by lazy(LazyThreadSafetyMode.NONE) {
        ConfigurationParameter.getParameter("jetbrains.youtrack.apps.marketplace.updatesCheckCron", generateCron())
    }

    override fun execute() {
        appRepositoryService.fillNewUpdates()
        logger.info {"Marketplace apps updates periodical check has been completed (the cron: '$cron')"}
    }
}
