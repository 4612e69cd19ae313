// The host's part of the Spring context (stands in for the host server's bean definitions): the beans that the module
// asks for and no file of it defines, and the module's classes whose bean definitions the host held.
package jetbrains.youtrack.host

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.scripts.loader.ManifestJsonMarshaller
import jetbrains.youtrack.scripts.loader.PredefinedScriptPackagesLoader
import jetbrains.youtrack.scripts.model.ScriptingContextHolder
import jetbrains.youtrack.scripts.persistent.PackageAccessControllers
import jetbrains.youtrack.scripts.persistent.ScriptingClassShutter
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory
import jetbrains.youtrack.scripts.restricted.ScriptSourceProvider
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class HostBeans {
    private val store: TransientEntityStoreImpl get() = TransientStoreContainer.store as TransientEntityStoreImpl

    @Bean
    open fun transientChangesMultiplexer(): TransientChangesMultiplexer = store.changesMultiplexer

    @Bean
    open fun modelMetaData(): ModelMetaData = store.modelMetaData

    @Bean
    open fun scriptingContextHolder() = ScriptingContextHolder()

    @Bean
    open fun scriptingClassShutter() = ScriptingClassShutter()

    @Bean
    open fun scriptSourceProvider() = ScriptSourceProvider()

    @Bean
    open fun scriptingContextFactory(): ScriptingContextFactory = ScriptingContextFactory().also {
        it.classShutter = scriptingClassShutter()
        it.scriptSourceProvider = scriptSourceProvider()
    }

    @Bean
    open fun workflowContextFactory(): ScriptingContextFactory = ScriptingContextFactory().also {
        it.classShutter = scriptingClassShutter()
        it.scriptSourceProvider = scriptSourceProvider()
    }

    @Bean
    open fun packageAccessControllers() = PackageAccessControllers().also { it.controllers = emptyList() }

    /** The bundled workflows: packages under jetbrains/youtrack/scripts/workflows on the classpath. */
    @Bean
    open fun predefinedWorkflowsLoader() = PredefinedScriptPackagesLoader("jetbrains/youtrack/scripts/workflows", "scripts")

    @Bean
    open fun manifestJsonMarshaller() = ManifestJsonMarshaller()
}
