// Stand-in for the host server's event producers (jetbrains.charisma.event): the events a thread produces (issue changes
// made by rules) are collected by its producer and published (logged here; the stand-in host sends no notifications).
package jetbrains.charisma.event

import jetbrains.charisma.context.StatefulContext
import mu.KLogging

class EventProducer {
    companion object : KLogging()

    private val messages = ArrayList<String>()

    fun addMessage(message: String) {
        messages.add(message)
    }

    fun publishMessages(context: StatefulContext?) {
        messages.forEach { logger.info { "Event: $it" } }
        messages.clear()
    }
}

open class EventProducerManager {
    private val producers = ThreadLocal.withInitial { EventProducer() }

    /** The producer of the current thread. */
    open fun getProducer(): EventProducer? = producers.get()
}
