/*
 * Supplies a ValueResolverImpl backed by a freshly made scripting context with default evaluation
 * parameters.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.api.scripts.wrappers.ValueResolver
import jetbrains.youtrack.api.scripts.wrappers.ValueResolverFactory
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams
import jetbrains.youtrack.scripts.wrappers.impl.ValueResolverImpl

class ValueResolverFactoryImpl : ValueResolverFactory {

    override val valueResolver: ValueResolver
        get() = SimpleEvalParams().let {
            return@let object : AbstractScriptingContext(it) {}
        }.run { ValueResolverImpl(this) }
}
