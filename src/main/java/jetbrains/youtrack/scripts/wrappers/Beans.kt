/*
 * Looks up the valueResolveUtil bean by name on every access, without caching it.
 */
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.spring.runtime.ServiceLocator

val valueResolveUtil : ValueResolveUtil
    get() {
        val name = "valueResolveUtil"
        return ServiceLocator.getBean(name) as ValueResolveUtil
    }
