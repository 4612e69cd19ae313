/*
 * Fetches the customFieldsAccessControl bean from the service locator again on every read.
 */
package jetbrains.youtrack.scripts.ydata

import jetbrains.youtrack.spring.runtime.ServiceLocator

val customFieldsAccessControl: CustomFieldsAccessControl
    get() = ServiceLocator.getBean("customFieldsAccessControl") as CustomFieldsAccessControl
