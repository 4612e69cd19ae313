/*
 * Spring service registered under the bean name valueResolverBuilderFactory; create returns a new,
 * unconfigured ValueResolverBuilderImpl on every call.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.api.workflow.ValueResolverBuilder
import jetbrains.youtrack.api.workflow.ValueResolverBuilderFactory
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Service

@Service("valueResolverBuilderFactory")
class ValueResolverBuilderFactoryImpl : ValueResolverBuilderFactory {
    /**
     * entityType is never read; it only fixes the type parameter E of the returned builder.
     */
    override fun <E : XdEntity, T : XdEntityType<E>> create(entityType: T): ValueResolverBuilder<E> =
            ValueResolverBuilderImpl()
}
