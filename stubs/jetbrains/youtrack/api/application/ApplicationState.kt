// Stand-in for the host server's application states (jetbrains.youtrack.api.application.ApplicationState):
// the states the host passes through while it starts and stops, in that order.
package jetbrains.youtrack.api.application

enum class ApplicationState {
    APP_LIFECYCLE_START,
    LOCALIZATION_SERVICE_INITIALIZED,
    BACKUP_AND_TEXT_INDEX_INITIALIZED,
    REFACTORINGS_FINISHED,
    HUB_INTEGRATION_STARTED,
    RUNNING,
    APP_LIFECYCLE_STOP;

    fun isEarlierThan(other: ApplicationState): Boolean = ordinal < other.ordinal
}
