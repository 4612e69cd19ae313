/*
 * Records, for each transaction, which pluggable objects ran against each entity. The record is a
 * user object on the transaction under a fixed key.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.exodus.env.Transaction
import kotlinx.dnq.XdEntity
import java.util.LinkedList

internal const val RULE_CHANGES_MAP_KEY = "ruleChangesMap"

val Transaction.transactionRuleChanges: Map<XdEntity, LinkedList<PluggableObject>>
    get() {
        @Suppress("UNCHECKED_CAST")
        return getUserObject(RULE_CHANGES_MAP_KEY) as? MutableMap<XdEntity, LinkedList<PluggableObject>> ?: emptyMap()
    }

fun Transaction.registerRuleRun(entity: XdEntity, pluggableObject: PluggableObject) {
    // Created lazily. Entities keep first-run order, and each list keeps run order, duplicates
    // included.
    if (getUserObject(RULE_CHANGES_MAP_KEY) == null) {
        setUserObject(RULE_CHANGES_MAP_KEY, LinkedHashMap<XdEntity, LinkedList<PluggableObject>>())
    }

    @Suppress("UNCHECKED_CAST")
    (getUserObject(RULE_CHANGES_MAP_KEY) as MutableMap<XdEntity, LinkedList<PluggableObject>>)
        .getOrPut(entity) { LinkedList() }
        .add(pluggableObject)
}
