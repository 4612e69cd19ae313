// The host's part of the Spring context (stands in for the host server's bean definitions): the beans that the module
// asks for and no file of it defines, and the module's classes whose bean definitions the host held.
package jetbrains.youtrack.host

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.scripts.checker.ApplicabilityCheck
import jetbrains.youtrack.scripts.checker.problem.fix.FieldQuickFixListener
import jetbrains.youtrack.scripts.gaprest.ProjectPluggableObjectConfigurationsResource
import jetbrains.youtrack.scripts.gaprest.ProjectWidgetConfigurationsResource
import jetbrains.youtrack.scripts.loader.ManifestJsonMarshaller
import jetbrains.youtrack.scripts.loader.PackageJsonMarshallerImpl
import jetbrains.youtrack.scripts.loader.PackageDistributionPreprocessor
import jetbrains.youtrack.scripts.loader.PredefinedScriptPackagesLoader
import jetbrains.youtrack.scripts.model.ScriptingContextHolder
import jetbrains.youtrack.scripts.persistent.PackageAccessControllers
import jetbrains.youtrack.scripts.persistent.ScriptingClassShutter
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory
import jetbrains.youtrack.scripts.restricted.ScriptSourceProvider
import jetbrains.charisma.event.EventProducerManager
import jetbrains.charisma.persistent.project.ProjectHistoricalNameResolver
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.api.scripts.ScriptEnvironmentMethodProvider
import jetbrains.youtrack.api.time.SystemTimeService
import jetbrains.youtrack.core.jmx.DynamicMBeanRegister
import jetbrains.youtrack.core.jmx.ManagedResourceExporter
import jetbrains.youtrack.service.OutboundConnectionManager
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
    open fun scriptingClassShutter(): ScriptingClassShutter = HostScriptingClassShutter()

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

    @Bean
    open fun workflowPackageJsonMarshaller() = PackageJsonMarshallerImpl()

    @Bean
    open fun systemTimeService() = SystemTimeService()

    @Bean
    open fun outboundConnectionManager() = OutboundConnectionManager()

    @Bean
    open fun ringImporter() = RingImporter()

    @Bean
    open fun projectHistoricalNameResolver() = ProjectHistoricalNameResolver()

    @Bean
    open fun eventProducerManager() = EventProducerManager()

    @Bean
    open fun dynamicMBeanRegister() = DynamicMBeanRegister()

    @Bean
    open fun managedResourceExporter() = ManagedResourceExporter()

    @Bean
    open fun enableScriptsDebuggerFeatureFlag() = FeatureFlag("enableScriptsDebugger", false)

    @Bean
    open fun enableImportsDebuggerFeatureFlag() = FeatureFlag("enableImportsDebugger", false)

    // the module's resources under the host's projects that the host registered (`admin/projects/{id}/<path>`)
    @Bean
    open fun projectPluggableObjectConfigurationsResource() = ProjectPluggableObjectConfigurationsResource()

    @Bean
    open fun projectWidgetConfigurationsResource() = ProjectWidgetConfigurationsResource()

    @Bean
    open fun tagReferenceResolver() = TagReferenceResolver()

    // the host's extensions of the module; this host has none of its own
    @Bean
    open fun hostApplicabilityChecks(): List<ApplicabilityCheck> = emptyList()

    @Bean
    open fun hostFieldQuickFixListeners(): List<FieldQuickFixListener> = emptyList()

    @Bean
    open fun hostScriptEnvironmentMethodProviders(): List<ScriptEnvironmentMethodProvider> = emptyList()

    @Bean
    open fun hostPackageDistributionPreprocessors(): List<PackageDistributionPreprocessor> = emptyList()
}
