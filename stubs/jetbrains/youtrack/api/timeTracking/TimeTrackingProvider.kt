// Stand-in for the host server's time tracking API (jetbrains.youtrack.api.timeTracking.timeTrackingProvider): whether a
// custom field keeps periods (kept as minutes), and the period of a number of minutes.
package jetbrains.youtrack.api.timeTracking

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.toXd
import org.joda.time.Period

class TimeTrackingProvider {
    /** Whether [prototype] (a custom field prototype entity) is a field of periods. */
    fun isPeriodField(prototype: Entity): Boolean = (prototype.toXd<XdCustomFieldPrototype>()).typeName == "period"

    fun getPeriod(minutes: Int): Period = Period.minutes(minutes).normalizedStandard()
}

val timeTrackingProvider = TimeTrackingProvider()
