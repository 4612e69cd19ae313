/*
 * Supplier of a Jackson ObjectMapper with indented output enabled; every invocation creates a
 * fresh mapper.
 */
package jetbrains.youtrack.scripts.refactoring

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature

internal object RefactoringHubWidgetsToAppWidgetsMigrationMapperClosure2 : () -> ObjectMapper by {
    ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
}
