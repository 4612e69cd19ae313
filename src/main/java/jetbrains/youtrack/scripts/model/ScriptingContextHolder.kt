/*
 * Tracks a per-thread stack of scripting contexts and per-thread temporary files. It also keeps a
 * shared map from an entity to the Graal context running for it. set pushes a context and, if the
 * context has a related entity, registers the current Graal context for that entity. remove pops
 * the context and unregisters the entity, so calls must be paired on the same thread. Through the
 * entity map, other threads can check or stop a script by its entity.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.scripts.persistent.getRequiredGraalContext
import kotlinx.dnq.XdEntity
import org.graalvm.polyglot.Context
import java.io.File
import java.io.IOException
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

class ScriptingContextHolder {
    /**
     * The newest context sits at the head, since push, peek and pop all work on the head.
     */
    private val ctx = ThreadLocal<LinkedList<AbstractScriptingContext>>()
    private val tmpFiles = ThreadLocal<MutableSet<File>>()
    private val relatedEntities = ConcurrentHashMap<XdEntity, EntityContextPair>()

    @PluginSandbox
    fun get(): AbstractScriptingContext = getOrNull() ?: error("No scripting context is set for the thread")

    fun getOrNull(): AbstractScriptingContext? = ctx.get()?.peek()

    fun set(ctx: AbstractScriptingContext) {
        val contexts = this.ctx.get() ?: LinkedList<AbstractScriptingContext>().also { this.ctx.set(it) }
        contexts.push(ctx)

        ctx.relatedEntity?.let { entity ->
            val prevValue = relatedEntities.putIfAbsent(entity, EntityContextPair(entity, getRequiredGraalContext()))
            if (prevValue != null) {
                error("The entity $entity already has an associated context")
            }
        }
    }

    fun remove(): AbstractScriptingContext {
        val contexts = ctx.get()
        val currentContext = contexts.pop()
        currentContext.relatedEntity?.let { entity ->
            relatedEntities.remove(entity)
        }
        // Clearing the ThreadLocal once the stack is empty leaves an idle thread with no list.
        if (contexts.isEmpty()) {
            ctx.remove()
        }
        currentContext.clearTempFiles()
        return currentContext
    }

    /**
     * Returns the outermost context, the first one pushed, because new contexts go to the head.
     */
    val tail: AbstractScriptingContext?
        get() {
            val contexts = ctx.get()
            return if (contexts.isEmpty()) null else contexts.last
        }

    private fun getGraalContext(relatedEntity: XdEntity): Context? {
        val entry = relatedEntities[relatedEntity] ?: return null
        return entry.graalContext
    }

    @Throws(IOException::class)
    fun addTmpFile(namePrefix: String, nameSuffix: String): File {
        val files = tmpFiles.get() ?: HashSet<File>().also { tmpFiles.set(it) }
        val tmpFile = File.createTempFile(namePrefix, nameSuffix)
        files += tmpFile
        return tmpFile
    }

    /**
     * Deletes every file this thread created through addTmpFile, then forgets the set.
     */
    fun cleanTempFiles() {
        tmpFiles.get()?.forEach { it.delete() }
        tmpFiles.remove()
    }

    fun isRunning(associatedEntity: XdEntity) = getGraalContext(associatedEntity) != null

    fun stop(associatedEntity: XdEntity): Boolean {
        val graalContext = getGraalContext(associatedEntity)
        return if (graalContext == null) {
            false
        } else {
            // Passing true also cancels code that is executing in that context.
            graalContext.close(true)
            true
        }
    }

    private data class EntityContextPair(
        val entity: XdEntity,
        val graalContext: Context
    )
}
