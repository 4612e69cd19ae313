// Stand-in for the host server's widget API (jetbrains.charisma.persistent.app): the REST views of widgets and of widget
// embeddings, and the beans through which the module gives the host its widgets and the settings of embeddings.
package jetbrains.charisma.persistent.app

import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.core.app.XdWidget
import jetbrains.youtrack.core.persistent.article.XdBaseArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.scripts.attributes.asSettingsContainer
import jetbrains.youtrack.scripts.gaprest.app.settingsValidator
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.toXd

/** A widget as the host's pages show it: its key, name, entry page, icon and app. */
open class WidgetView : DatabaseEntity() {
    override val xdEntity: XdWidget get() = entity.toXd()

    open val key by string()
    open val name by string()
    open val description by string()
    open val indexPath by string()
    open val iconPath by string()
    open val expectedHeight by readOnlyDelegate { xdEntity.expectedHeight }
    open val expectedWidth by readOnlyDelegate { xdEntity.expectedWidth }
    open val extensionPoint by readOnlyDelegate { xdEntity.place.name }
    open val appId by readOnlyDelegate { xdEntity.scriptPackage.xdId }
    open val appName by readOnlyDelegate { xdEntity.scriptPackage.name }
}

/** A widget embedding as a REST entity: its key, its widget and its target. */
abstract class WidgetEmbedding<T : DatabaseEntity> : DatabaseEntity() {
    abstract override val xdEntity: XdAbstractWidgetEmbedding<*>

    abstract var targetEntity: T?

    open var key by string_required()

    open var widget: WidgetView? by directed(WidgetView::class.java)

    /** The settings of the embedding (JSON), read and written through the [embeddingSettingsProvider]. */
    open val settings: String? by readOnlyDelegate { embeddingSettingsProvider.getSettings(xdEntity) }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, WidgetEmbedding<T>::key)
        apply(that, WidgetEmbedding<T>::widget)
        if (that.provides(WidgetEmbedding<*>::settings)) {
            val settings = (that as WidgetEmbedding<*>).settings
            assertValidSettings(settings)
            embeddingSettingsProvider.setSettings(xdEntity, settings)
        }
    }

    /** Settings that the widget's settings schema refuses are a bad request. */
    private fun assertValidSettings(settings: String?) {
        val schema = xdEntity.widget.asSettingsContainer.settingsSchemaJson ?: return
        val errors = settingsValidator.validate(schema, settings ?: return).filter { it.reasonKey != "required" }
        if (errors.isNotEmpty()) throw BadRequestException(errors.joinToString("\n") { it.message })
    }
}

/** Gives and takes the settings of widget embeddings (JSON). */
interface EmbeddingSettingsProvider {
    fun getSettings(embedding: XdAbstractWidgetEmbedding<*>): String?

    fun setSettings(embedding: XdAbstractWidgetEmbedding<*>, values: String?)
}

val embeddingSettingsProvider: EmbeddingSettingsProvider
    get() = ServiceLocator.getBean("embeddingSettingsProvider") as EmbeddingSettingsProvider

/** The widgets the host shows on issues, articles, projects, users' pages and its own pages. */
interface WidgetsProvider {
    fun getIssueWidgets(issue: XdIssue): Iterable<WidgetView>

    fun getArticleWidgets(article: XdBaseArticle): Iterable<WidgetView>

    fun getProjectWidgets(project: XdProject): Iterable<WidgetView>

    fun getUserWidgets(user: XdUser): Iterable<WidgetView>

    fun getPageWidgets(): Iterable<WidgetView>

    fun <T : DatabaseEntity> getResourceFactory(): ReadOnlyResourceFactory<T, Iterable<WidgetView>>
}

/** The widgets provider bean (widgetsProvider) as the host's REST entities use it. */
class WidgetsProviderAccess {
    private val provider: WidgetsProvider get() = ServiceLocator.getBean("widgetsProvider") as WidgetsProvider

    /** The factory of the sub-resources of widget lists. */
    val resourceFactory: ReadOnlyResourceFactory<DatabaseEntity, Iterable<WidgetView>>
        get() = provider.getResourceFactory()
}

val widgetsProvider = WidgetsProviderAccess()
