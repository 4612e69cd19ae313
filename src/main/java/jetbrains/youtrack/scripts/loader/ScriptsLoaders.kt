/*
 * Runs every registered script loader once refactorings finish, highest priority first, and chains
 * the package distribution preprocessors over a distribution. Both paths skip their work when the
 * entity store environment is read-only. A loader that throws is logged, and the remaining loaders
 * still run.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.core.persistent.persistentEntityStore

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ScriptsLoaders : AppLifecycleListener {

    @Autowired
    private lateinit var loaders: List<ScriptsLoader>

    @Autowired
    lateinit var predefinedScriptPackageLoaders: List<PredefinedScriptPackagesLoader>

    @Autowired
    lateinit var packageDistributionPreprocessors: List<PackageDistributionPreprocessor>

    @OnApplicationState(ApplicationState.REFACTORINGS_FINISHED)
    fun changed() {
        if (persistentEntityStore.environment.environmentConfig.envIsReadonly) {
            logger.info(ScriptsLoadersChangedClosure)
            return
        }
        // The sort is stable, so loaders with equal priority keep their injected list order.
        loaders.sortedByDescending(ScriptsLoader::priority).forEach { loader ->
            try {
                loader.load()
            } catch (t: Throwable) {
                logger.error(t) { "Error loading scripts via loader ${loader::class.qualifiedName}" }
            }
        }
    }

    fun preprocessPackageDistribution(packageDistribution: PackageDistribution): PackageDistribution {
        if (persistentEntityStore.environment.environmentConfig.envIsReadonly) {
            logger.info { "Package load listeners will not be invoked as the environment is in read-only mode" }
            return packageDistribution
        }

        // Each preprocessor receives the previous one's output, and with no preprocessors the
        // input is returned unchanged. For example, [A, B] yields B(A(d)).
        return packageDistributionPreprocessors.fold(packageDistribution) { current, preprocessor ->
            preprocessor.preprocess(current)
        }
    }

    companion object : KLogging()
}
