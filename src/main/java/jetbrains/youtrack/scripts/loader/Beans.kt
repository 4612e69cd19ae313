package jetbrains.youtrack.scripts.loader

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getPackageJsonMarshaller(): PackageJsonMarshallerImpl {
    return ServiceLocator.getBean("workflowPackageJsonMarshaller") as PackageJsonMarshallerImpl
}
