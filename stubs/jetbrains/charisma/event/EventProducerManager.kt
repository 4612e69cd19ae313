// Stand-in for the host server's event producers (jetbrains.charisma.event): the host's notifications of issue changes.
// The stand-in host sends no notifications, so a thread's producer has nothing to publish.
package jetbrains.charisma.event

import jetbrains.charisma.context.StatefulContext

class EventProducer {
    fun publishMessages(context: StatefulContext?) {}
}

open class EventProducerManager {
    private val producers = ThreadLocal.withInitial { EventProducer() }

    /** The producer of the current thread. */
    open fun getProducer(): EventProducer? = producers.get()
}
