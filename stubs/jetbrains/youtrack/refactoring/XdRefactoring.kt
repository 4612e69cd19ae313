// Stand-in for the host server's database refactorings (jetbrains.youtrack.refactoring): a refactoring changes stored
// data once; apply() ends with markApplied(), which records it in the store, after which it is not applied again there.
// The refactorings that need the Hub are listed by a RingContextRefactoringList bean, which applies them.
// A UserJobRecursiveRefactoring works in batches on a background thread: after an initial delay it calls
// doAction(cursor, batchSize) with the cursor it returned last time, waiting between batches, until the cursor
// comes back unchanged.
package jetbrains.youtrack.refactoring

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.xdRequiredStringProp
import mu.KLogging
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

abstract class XdRefactoring {
    abstract fun apply()

    open fun getName(): String = javaClass.simpleName

    private val refactoringName: String get() = javaClass.name

    val isApplied: Boolean get() = transactional(readonly = true) { XdAppliedRefactoring.filter { it.name eq refactoringName }.isNotEmpty() }

    fun markApplied() {
        transactional { XdAppliedRefactoring.new { name = refactoringName } }
        RefactoringUtil.logger.info { "Refactoring ${getName()} has been applied" }
    }
}

/** The record in the store that the refactoring of class [name] has been applied to it. */
class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAppliedRefactoring>("AppliedRefactoring", TransientStoreContainer)

    var name: String by xdRequiredStringProp()
}

abstract class UserJobRecursiveRefactoring : XdRefactoring() {
    open val defaultInitialDelay: Long get() = 0L

    open val defaultRecursiveDelay: Long get() = 0L

    open val defaultBatchSize: Long get() = 100L

    abstract fun initCursor(): Long

    abstract fun doAction(cursor: Long, batchSize: Long): Long

    override fun apply() {
        val cursor = initCursor()
        executor.schedule({ step(cursor) }, defaultInitialDelay, TimeUnit.MILLISECONDS)
    }

    private fun step(cursor: Long) {
        val next = try {
            doAction(cursor, defaultBatchSize)
        } catch (t: Throwable) {
            RefactoringUtil.logger.error(t) { "Refactoring ${javaClass.simpleName} failed" }
            return
        }
        if (next == cursor) {
            markApplied()
        } else {
            executor.schedule({ step(next) }, defaultRecursiveDelay, TimeUnit.MILLISECONDS)
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "refactorings").apply { isDaemon = true } }
    }
}

/** The refactorings that need the Hub ("ring"): applied (those not applied yet) once the Hub integration has started. */
open class RingContextRefactoringList : AppLifecycleListener {
    open var refactorings: List<XdRefactoring> = emptyList()

    @OnApplicationState(ApplicationState.HUB_INTEGRATION_STARTED)
    fun applyRefactorings() {
        refactorings.filter { !it.isApplied }.forEach { refactoring ->
            try {
                TransientEntityStoreImpl.instance.transactional { refactoring.apply() }
            } catch (t: Throwable) {
                RefactoringUtil.logger.error(t) { "Refactoring ${refactoring.javaClass.simpleName} failed" }
            }
        }
    }
}

object RefactoringUtil : KLogging()
