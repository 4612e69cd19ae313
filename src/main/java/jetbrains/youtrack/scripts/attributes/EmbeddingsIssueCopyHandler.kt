/*
 * Copies every markdown widget embedding of one issue onto another by cloning each as an
 * XdIssueWidgetEmbedding, passing the source's settings to the clone through the settings
 * provider, and adding the clone to the target issue.
 */
package jetbrains.youtrack.scripts.attributes

import jetbrains.charisma.persistent.app.EmbeddingSettingsProvider
import jetbrains.charisma.persistent.app.XdIssueWidgetEmbedding
import jetbrains.charisma.persistent.app.getMarkdownEmbeddings
import jetbrains.charisma.plugin.IssueCopyHandler
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class EmbeddingsIssueCopyHandler(
    private val embeddingSettingsProvider: EmbeddingSettingsProvider
) : IssueCopyHandler {

    override fun handle(from: XdIssue, to: XdIssue) {
        from.getMarkdownEmbeddings().asSequence().forEach { source ->
            val target = source.clone(XdIssueWidgetEmbedding::class.java)
            // The clone receives the source's settings before it is attached to the target issue.
            val settings = embeddingSettingsProvider.getSettings(source)
            embeddingSettingsProvider.setSettings(target, settings)
            to.getMarkdownEmbeddings().add(target)
        }
    }
}
