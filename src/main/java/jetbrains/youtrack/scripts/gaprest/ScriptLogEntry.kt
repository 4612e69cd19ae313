/*
 * Wraps one script logging event as a read-only REST entity, reading level, time, user, message
 * and stack trace from the wrapped log event each time a property is read.
 */
package jetbrains.youtrack.scripts.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore

import java.util.UUID

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.scripts.log.ScriptLoggingEvent

open class ScriptLogEntry(@JsonIgnore private val event: ScriptLoggingEvent) : Entity(), Secured {
  /**
   * The event's ordinal goes into the high bits and its time into the low bits, so ordinal 3 at
   * time 1000 gives 00000000-0000-0003-0000-0000000003e8.
   */
  override val id: String = UUID(event.ordinal.toLong(), timestamp).toString()

  val level get() = loggingEvent.level.toString()

  val timestamp get() = loggingEvent.timeMillis

  /**
   * This is null when the event's context data has no username entry.
   */
  val username: String? get() = loggingEvent.contextData.getValue<String>("username")

  val message get() = loggingEvent.message.formattedMessage

  val presentation get() = loggingEvent.message.formattedMessage

  /**
   * An event with no throwable gives an empty list, not null.
   */
  val stacktrace: List<String> get() = loggingEvent.thrown?.stackTrace?.map { it.toString() } ?: emptyList()

  private val loggingEvent get() = event.loggingEvent

  /**
   * Anyone with the project update permission can see the entry.
   */
  override fun isAccessible() = security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)
}
