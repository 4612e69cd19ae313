/*
 * Returns a new default Jackson ObjectMapper on every call instead of reusing one.
 */
package jetbrains.youtrack.scripts.refactoring

import com.fasterxml.jackson.databind.ObjectMapper

internal object RefactoringMigrateHubUserDashboardsAsyncMapperClosure2 : () -> ObjectMapper {
  override fun invoke(): ObjectMapper = ObjectMapper()
}
