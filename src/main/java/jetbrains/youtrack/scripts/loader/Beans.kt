/*
 * Fetches the marshaller bean by name from the service locator and casts it, on every read.
 */
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.spring.runtime.ServiceLocator

val packageJsonMarshaller: PackageJsonMarshallerImpl get() {
    return ServiceLocator.getBean("workflowPackageJsonMarshaller") as PackageJsonMarshallerImpl
}
