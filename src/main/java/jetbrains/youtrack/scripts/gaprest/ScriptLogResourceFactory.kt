/*
 * Serves a Script's log entries as a read-only, in-memory sub-resource. A filter query is parsed
 * as a timestamp and passed to Script.getLogEntries.
 */
package jetbrains.youtrack.scripts.gaprest

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.globalSettings.InMemorySequenceResource
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1
import kotlin.sequences.Sequence

object ScriptLogResourceFactory : ReadOnlyResourceFactory<Script, List<ScriptLogEntry>> {
  override fun getSubResourceForEntity(parent: Script, property: KProperty1<Script, List<ScriptLogEntry>>, filter: ((Script, Any?) -> Boolean)?) =
    object : InMemorySequenceResource() {
      // Returns the parent's whole log property with no time filter.
      override fun getAll() = property.get(parent).asSequence()

      override fun filterAll(query: String?): Sequence<Entity> {
        try {
          // A null query passes null through, while text such as abc throws NumberFormatException,
          // which becomes a 400 below.
          val timestamp = query?.toLong()
          return parent.getLogEntries(timestamp).asSequence().applySecurity()
        } catch (e: NumberFormatException) {
          throw BadRequestException("Incorrect format of query, $query can not be parsed as a timestamp", e)
        }
      }
    }
}
