/*
 * Checks that the shared host has started: both module beans are fetched from its context by name
 * and type, the application state is RUNNING, and admin/apps answers 200.
 */
package jetbrains.youtrack.scripts

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.scripts.loader.ScriptsLoaders
import jetbrains.youtrack.scripts.model.LoadedPluggableObjectsLocal
import kotlin.test.Test
import kotlin.test.assertEquals

class StartTest {
    @Test
    fun `the start joins the module's beans, reaches RUNNING and serves the API`() {
        val context = TestHost.host.context
        context.getBean("scriptsLoaders", ScriptsLoaders::class.java)
        context.getBean("loadedPluggableObjectsLocal", LoadedPluggableObjectsLocal::class.java)
        assertEquals(ApplicationState.RUNNING, applicationStateHolder.get())
        assertEquals(200, TestHost.get("admin/apps").statusCode())
    }
}
