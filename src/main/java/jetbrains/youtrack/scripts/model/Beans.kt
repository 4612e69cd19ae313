/*
 * Fetches the "operationMode" bean from the service locator and casts it to OperationMode.
 */
package jetbrains.youtrack.scripts.model

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getOperationMode() = ServiceLocator.getBean("operationMode") as OperationMode
