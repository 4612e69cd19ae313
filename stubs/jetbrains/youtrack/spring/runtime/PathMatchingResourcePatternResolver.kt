// Stand-in for the host server's resource resolver (jetbrains.youtrack.spring.runtime): Spring's own
// PathMatchingResourcePatternResolver, which finds classpath and file resources by an Ant-style pattern.
package jetbrains.youtrack.spring.runtime

import org.springframework.core.io.ResourceLoader

open class PathMatchingResourcePatternResolver(resourceLoader: ResourceLoader) :
    org.springframework.core.io.support.PathMatchingResourcePatternResolver(resourceLoader)
