/*
 * A Spring component that, once the bean is constructed, fills its refactorings list with three
 * migrations: hub widgets to app widgets, then hub project dashboards and hub user dashboards.
 */
package jetbrains.youtrack.scripts.refactoring

import javax.annotation.PostConstruct

import jetbrains.youtrack.refactoring.RingContextRefactoringList

import org.springframework.stereotype.Component

@Component
open class RingContextAppRefactoringsList : RingContextRefactoringList() {

    @PostConstruct
    fun init() {
        refactorings = listOf(
            RefactoringHubWidgetsToAppWidgetsMigration(),
            RefactoringMigrateHubProjectDashboardsAsync(),
            RefactoringMigrateHubUserDashboardsAsync(),
        )
    }
}
