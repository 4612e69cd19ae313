/*
 * Passes entity add, remove and update sync events to overridable hooks only while the application
 * is RUNNING. Subclasses override added, removed or updated; the *Sync methods call them only when
 * isCorrectStage holds. Spring must inject transientChangesMultiplexer before afterPropertiesSet
 * registers this listener for each entity type.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener

import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Autowired

abstract class BaseWorkflowEntityListener<T : XdEntity>(vararg entityTypes: XdEntityType<out T>) : XdEntityListener<T>, InitializingBean {
  private val entityTypes = entityTypes as Array<XdEntityType<T>>
  @Autowired
  lateinit var transientChangesMultiplexer : TransientChangesMultiplexer

  override fun addedSync(added: T) {
    if (isCorrectStage()) {
      added(added)
    }
  }

  protected open fun added(added: T) {}

  override fun removedSync(removed: T) {
    if (isCorrectStage()) {
      removed(removed)
    }
  }

  protected open fun removed(removed: T) {}

  override fun updatedSync(old: T, current: T) {
    if (isCorrectStage()) {
      updated(old, current)
    }
  }

  protected open fun updated(old: T, current: T) {}

  /**
   * The range RUNNING..RUNNING admits only the RUNNING state; in every other state the Sync
   * methods skip their hooks.
   */
  protected open fun isCorrectStage() = applicationStateHolder.get() in ApplicationState.RUNNING..ApplicationState.RUNNING

  override fun afterPropertiesSet() {
    // toSet drops repeated entity types, so a type passed twice gets this listener registered only
    // once.
    entityTypes.toSet().forEach { entityType -> transientChangesMultiplexer.addListener(entityType, this) }
  }
}
