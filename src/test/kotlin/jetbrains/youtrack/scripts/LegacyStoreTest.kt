/*
 * Checks the legacy workflow store, which sits beside the host's own store. The entity type
 * "Workflow" maps to XdPlugin there, as it does for apps. Packages written through
 * LegacyStoreContainer.store are read back and zipped in a later transaction, and the host's store
 * must not list them. A link from a legacy entity to a user of the host's store is expected to
 * throw.
 */
package jetbrains.youtrack.scripts

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.scripts.connection.ScriptingOutboundConnectionSettings
import jetbrains.youtrack.scripts.persistent.XdPackageLanguage
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.asSequence
import java.io.File
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * Reads and writes the legacy store directly, and the host's store only through TestHost.host.
 */
class LegacyStoreTest {
    @Test
    fun `the legacy workflows live in a store of their own, beside the apps of the same entity type`() {
        // Asks the host's context for the bean by name and type, so the test fails if the host
        // does not define it.
        TestHost.host.context.getBean("scriptingOutboundConnectionSettings", ScriptingOutboundConnectionSettings::class.java)
        assertSame(XdPlugin, XdModel["Workflow"]!!.entityType)
        LegacyStoreContainer.store.transactional {
            // Written in one transaction and read back in a separate one below, so the read sees
            // what the first transaction stored.
            XdScriptPackage.new { name = "legacy-workflow" }.findOrCreateScript("rule").script = "exports.rule = {};"
        }
        LegacyStoreContainer.store.transactional {
            val workflow = XdScriptPackage.find("legacy-workflow")!!
            assertEquals(XdPackageLanguage.JS, workflow.language)
            assertEquals(listOf("rule"), workflow.rules.asSequence().map { it.name }.toList())
            // The temporary zip is removed when the JVM exits.
            val zip = File.createTempFile("legacy", ".zip").apply { deleteOnExit(); workflow.zipToFile(this) }
            // The package is zipped as a package.json beside one .js file per rule.
            assertEquals(setOf("package.json", "rule.js"), ZipFile(zip).use { it.entries().asSequence().map { e -> e.name }.toSet() })
        }
        // The same name is absent from the host's store, so the two stores do not share entities.
        TestHost.host.store.transactional { assertTrue(XdPlugin.all().asSequence().none { it.name == "legacy-workflow" }) }
    }

    @Test
    fun `a legacy entity can't link to an entity of the store of the process`() {
        // Root is read in the host store's transaction and then used inside the legacy one.
        val root = TestHost.host.store.transactional { XdUser.root }
        LegacyStoreContainer.store.transactional(readonly = true) {
            // Setting updatedBy to root, an entity of the other store, is expected to throw
            // IllegalArgumentException.
            assertFailsWith<IllegalArgumentException> { XdScriptPackage.new { name = "legacy-link" }.updatedBy = root }
        }
    }
}
