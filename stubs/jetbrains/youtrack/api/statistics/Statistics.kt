// Stand-in for the host server's usage statistics (jetbrains.youtrack.api.statistics): a statistics provider names a
// feature event; the statistics service counts the events logged for each feature.
package jetbrains.youtrack.api.statistics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

interface StatisticsProvider {
    val featureKey: String
}

class StatisticsFeatureDescription(val group: String, val event: String) : StatisticsProvider {
    override val featureKey: String get() = "$group.$event"
}

class StatisticsService {
    private val counters = ConcurrentHashMap<String, AtomicLong>()

    fun logServerEvent(provider: StatisticsProvider) {
        counters.computeIfAbsent(provider.featureKey) { AtomicLong() }.incrementAndGet()
    }
}

val statisticsService = StatisticsService()
