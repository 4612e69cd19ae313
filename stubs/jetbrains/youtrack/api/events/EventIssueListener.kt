// Stand-in for the host server's issue event listener (jetbrains.youtrack.api.events.eventIssueListener): keeps the event
// marker the current thread added last (a marker tells how the change was made, e.g. silently).
package jetbrains.youtrack.api.events

class EventIssueListener {
    private val marker = ThreadLocal<Any?>()

    var currentMarkerAdded: Any?
        get() = marker.get()
        set(value) = marker.set(value)
}

val eventIssueListener = EventIssueListener()
