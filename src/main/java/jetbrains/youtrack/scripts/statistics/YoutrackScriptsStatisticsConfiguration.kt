/*
 * Declares two Spring beans of StatisticsFeatureDescription, both in the "issue" group, one keyed
 * "imported" and the other "copiedFromWorkflow".
 */
package jetbrains.youtrack.scripts.statistics

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class YoutrackScriptsStatisticsConfiguration {

    @Bean
    open fun issueImported(): StatisticsFeatureDescription = StatisticsFeatureDescription("issue", "imported")

    @Bean
    open fun issueCopiedFromWorkflow(): StatisticsFeatureDescription = StatisticsFeatureDescription("issue", "copiedFromWorkflow")

}
