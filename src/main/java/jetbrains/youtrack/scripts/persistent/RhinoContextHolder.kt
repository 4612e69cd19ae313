/*
 * Tracks at most one Rhino Context per entity, keyed by the string form of its entity id in a
 * concurrent map.
 */
package jetbrains.youtrack.scripts.persistent

import java.util.concurrent.ConcurrentHashMap

import kotlinx.dnq.XdEntity

import org.mozilla.javascript.Context

class RhinoContextHolder {

    private val map = ConcurrentHashMap<String, Context>()

    operator fun get(entity: XdEntity): Context? {
        return map[entity.entityId.toString()]
    }

    fun set(entity: XdEntity, context: Context) {
        // putIfAbsent checks and inserts atomically; if a context already exists it is kept and
        // the call throws.
        val prev = map.putIfAbsent(entity.entityId.toString(), context)
        prev?.apply { throw IllegalStateException("The entity $entity already has an associated context") }
    }

    fun remove(entity: XdEntity): Context? {
        return map.remove(entity.entityId.toString())
    }
}
