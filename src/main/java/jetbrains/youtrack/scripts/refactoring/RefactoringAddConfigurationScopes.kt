/*
 * Migration that sets the attribute scope of every stored project plugin configuration to PROJECT,
 * overwriting any value already there, then marks itself applied.
 */
package jetbrains.youtrack.scripts.refactoring

import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import kotlinx.dnq.query.asSequence

class RefactoringAddConfigurationScopes : XdRefactoring() {
    override fun apply() {
        XdProjectPluginConfiguration.all().asSequence().forEach { configuration ->
            configuration.attributeScope = XdAttributeScope.PROJECT
        }
        markApplied()
    }
}
