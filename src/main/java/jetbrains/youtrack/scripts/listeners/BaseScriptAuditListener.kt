/*
 * Lets a subclass listen to changes of one entity type: the constructor keeps the type, and once
 * Spring has injected the multiplexer, afterPropertiesSet registers this listener with it.
 */
package jetbrains.youtrack.scripts.listeners

import jetbrains.exodus.database.ITransientChangesMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Autowired

abstract class BaseScriptAuditListener<T : XdEntity>(entityType: XdEntityType<out T>) : XdEntityListener<T>, InitializingBean {

    val entityType: XdEntityType<T>

    init {
        @Suppress("UNCHECKED_CAST")
        this.entityType = entityType as XdEntityType<T>
    }

    @Autowired
    lateinit var transientChangesMultiplexer: ITransientChangesMultiplexer

    /**
     * Runs only after injection, so the lateinit multiplexer is set by now; reading it before
     * injection would throw UninitializedPropertyAccessException.
     */
    override fun afterPropertiesSet() {
        transientChangesMultiplexer.addListener(entityType, this)
    }
}
