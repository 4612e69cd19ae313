/*
 * Widget variant of AbstractSettingsService. It receives the object mapper qualified as
 * declarationObjectMapper and supplies its own error prefix and schema-deletion handling.
 */
package jetbrains.youtrack.scripts.attributes.service

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.attributes.SettingsDeclarationContainer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class WidgetSettingsService(@Autowired @Qualifier("declarationObjectMapper") objectMapper: ObjectMapper) : AbstractSettingsService(objectMapper) {
    override fun localizedErrorPrefix(settingsContainer: SettingsDeclarationContainer): String {
        // The container's settingsSchemaPath fills the {filePath} placeholder, so errors name the
        // schema file.
        return localizer.localizedMsg("SettingsService.Widget_settings_declaration_error_prefix_{filePath}",
                settingsContainer.settingsSchemaPath)
    }

    override fun onSettingsSchemaDelete(settingsContainer: SettingsDeclarationContainer) {
        // On schema deletion, it delegates to the inherited deleteObsoleteSettings with the same
        // container.
        deleteObsoleteSettings(settingsContainer)
    }
}
