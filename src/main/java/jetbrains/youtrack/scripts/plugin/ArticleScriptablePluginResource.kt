/*
 * Registers an article plugin resource under the path extensionEndpoints.
 */
package jetbrains.youtrack.scripts.plugin

import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.article.gaprest.Article
import jetbrains.youtrack.gaprest.RestInternal
import org.springframework.stereotype.Component

@Component
@RestInternal
class ArticleScriptablePluginResource : PluginResource<Article> {
    override val path = "extensionEndpoints"

    /**
     * Each call makes a new resource bound to the given article.
     */
    override fun invoke(item: Article): Any {
        return ArticleExtensionEndpointsResource(item)
    }

}
