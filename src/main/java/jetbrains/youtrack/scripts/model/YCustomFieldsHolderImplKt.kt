/*
 * Looks up the bean named yCustomFieldsHolder through ServiceLocator on each read and casts it to
 * YCustomFieldsHolderImpl.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.spring.runtime.ServiceLocator

internal val yCustomFieldsHolder: YCustomFieldsHolderImpl
    get() {
        return ServiceLocator.getBean("yCustomFieldsHolder") as YCustomFieldsHolderImpl
    }
