/*
 * Global accessors that look up beans by name from ServiceLocator and cast them to their expected
 * types. Each getter and function repeats the lookup on every access instead of caching the
 * result, so callers always get whatever the locator returns at that moment. A bean of a different
 * type fails with ClassCastException at the call site, not at startup.
 */
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.scripts.model.ScriptingContextHolder
import jetbrains.youtrack.scripts.model.YCustomFieldsHolderImpl
import jetbrains.youtrack.scripts.restricted.OperationMode
import jetbrains.youtrack.scripts.restricted.ScriptEnvironmentInitializer
import jetbrains.youtrack.scripts.restricted.ScriptHttpJournalingFactory
import jetbrains.youtrack.scripts.security.PluginSecurity
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * initParentScope exposes this holder to scripts as the ctx global.
 */
val scriptingContextHolder:ScriptingContextHolder get() = ServiceLocator.getBean("scriptingContextHolder") as ScriptingContextHolder
fun getScriptingContextFactory(): ScriptingContextFactory = ServiceLocator.getBean("scriptingContextFactory") as ScriptingContextFactory
val operationMode get() = ServiceLocator.getBean("operationMode") as OperationMode
val yCustomFieldsHolder: YCustomFieldsHolderImpl get() = ServiceLocator.getBean("yCustomFieldsHolder") as YCustomFieldsHolderImpl
val packageAccessControllers: PackageAccessControllers get() = ServiceLocator.getBean("packageAccessControllers") as PackageAccessControllers
fun getScriptingTransactionsListener(): ScriptingTransactionsListener = ServiceLocator.getBean("scriptingTransactionsListener") as ScriptingTransactionsListener
val scriptEnvironmentInitializer: ScriptEnvironmentInitializer get() = ServiceLocator.getBean("scriptEnvironmentInitializer") as ScriptEnvironmentInitializer
val scriptHttpJournalingFactory: ScriptHttpJournalingFactory get() = ServiceLocator.getBean("scriptHttpJournalingFactory") as ScriptHttpJournalingFactory
val pluginSecurity: PluginSecurity get() = ServiceLocator.getBean("pluginSecurity") as PluginSecurity
