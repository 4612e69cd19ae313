package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.scripts.model.ScriptingContextHolder
import jetbrains.youtrack.scripts.model.YCustomFieldsHolderImpl
import jetbrains.youtrack.scripts.restricted.OperationMode
import jetbrains.youtrack.scripts.restricted.ScriptEnvironmentInitializer
import jetbrains.youtrack.scripts.restricted.ScriptHttpJournalingFactory
import jetbrains.youtrack.scripts.security.PluginSecurity
import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getScriptingContextHolder():ScriptingContextHolder = ServiceLocator.getBean("scriptingContextHolder") as ScriptingContextHolder
fun getScriptingContextFactory(): ScriptingContextFactory = ServiceLocator.getBean("scriptingContextFactory") as ScriptingContextFactory
fun getOperationMode() = ServiceLocator.getBean("operationMode") as OperationMode
fun getYCustomFieldsHolder(): YCustomFieldsHolderImpl = ServiceLocator.getBean("yCustomFieldsHolder") as YCustomFieldsHolderImpl
fun getPackageAccessControllers(): PackageAccessControllers = ServiceLocator.getBean("packageAccessControllers") as PackageAccessControllers
fun getScriptingTransactionsListener(): ScriptingTransactionsListener = ServiceLocator.getBean("scriptingTransactionsListener") as ScriptingTransactionsListener
fun getScriptEnvironmentInitializer(): ScriptEnvironmentInitializer = ServiceLocator.getBean("scriptEnvironmentInitializer") as ScriptEnvironmentInitializer
fun getScriptHttpJournalingFactory(): ScriptHttpJournalingFactory = ServiceLocator.getBean("scriptHttpJournalingFactory") as ScriptHttpJournalingFactory
fun getPluginSecurity(): PluginSecurity = ServiceLocator.getBean("pluginSecurity") as PluginSecurity
