/*
 * Stores a workflow package as a persistent entity, with its scripts kept as child XdScript
 * entities, and moves packages in and out of zip archives. The companion's update reads an archive
 * entry by entry, creating or refreshing the package and its scripts, and then deletes scripts the
 * archive no longer contains. zipToFile and toBase64String write the reverse form, and
 * updateFromBase64 is the Base64 counterpart of update. getAccessMessage gates updates, and
 * beforeFlush stamps the modification time and author and recomputes the auto-update flag just
 * before changes are flushed.
 */
package jetbrains.youtrack.scripts.persistent

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

import jetbrains.youtrack.misc.FileUtil
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.core.comparators.asVersion
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.xdLoggedInUserOrNull
import jetbrains.youtrack.scripts.internals.PackagingException
import jetbrains.youtrack.scripts.loader.packageJsonMarshaller
import jetbrains.youtrack.scripts.restricted.putEntry

import kotlin.reflect.KProperty1
import kotlin.text.Charsets

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.util.XdPropertyCachedProvider

import mu.KLoggable
import mu.KLogger

import org.apache.commons.codec.binary.Base64
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.IOUtils
import org.joda.time.DateTime

@Suppress("MemberVisibilityCanPrivate", "unused", "DuplicatedCode")
class XdScriptPackage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdScriptPackage>("Workflow", LegacyStoreContainer), KLoggable {

        override val logger: KLogger = logger()

        const val README = "README.md"
        const val CURRENT_API_VERSION = 10000000
        const val PACKAGE_SUFFIX = ".zip"
        const val PREDEFINED_PREFIX_OLD = "jetbrains-youtrack-"
        const val JETBRAINS_PREFIX = "@jetbrains"
        const val API_PACKAGE = "${JETBRAINS_PREFIX}/youtrack-scripting-api"
        const val PREDEFINED_PREFIX = "${JETBRAINS_PREFIX}/youtrack-workflow-"
        const val OBSOLETE_API_PACKAGE = "v1"

        override val compositeIndices: List<List<KProperty1<XdScriptPackage, *>>>
            get() = listOf(listOf(XdScriptPackageCompanionCompositeIndicesClosure, XdScriptPackageCompanionCompositeIndicesClosure2)) as List<List<KProperty1<XdScriptPackage, *>>>

        fun find(name: String): XdScriptPackage? =
            XdScriptPackage.filter(XdScriptPackageCompanionFindClosure(name)).asSequence().firstOrNull()

        override fun new(init: XdScriptPackage.() -> Unit): XdScriptPackage = super.new(XdScriptPackageCompanionNewClosure(init))

        /**
         * Base64 import never records script hashes, because it passes false for calculateHash.
         */
        fun updateFromBase64(name: String, base64: String) {
            // ZipFile needs a real file, so the decoded bytes go to a temp file first.
            // deleteOnExit only removes that file when the JVM exits.
            val tempFile = FileUtil.createTempFile("workflow", "zip").apply { deleteOnExit() }
            tempFile.outputStream().use { IOUtils.copy(ByteArrayInputStream(Base64.decodeBase64(base64)), it) }
            ZipFile(tempFile).use { update(name, it, false) }
        }

        /**
         * Any exception thrown partway through leaves the entities changed so far in place, since
         * nothing here undoes them.
         */
        fun update(name: String, zipFile: ZipFile, calculateHash: Boolean): XdScriptPackage {
            // An existing workflow needs update access, a new one needs the right to create workflows
            val workflow = find(name)?.apply {
                getAccessMessage(Operation.UPDATE)?.let { throw SecurityException(it) }
            } ?: run {
                if (!xdLoggedInUser.hasPermission(Permission.UPDATE_PROJECT)) {
                    throw SecurityException(localizer.localizedMsg("Workflow.You_have_no_rights_to_create_workflows"))
                }
                new(XdScriptPackageCompanionUpdateInlinedRunLambda1(name))
            }
            // Collects every script touched by this archive, so that the scripts left over can be
            // deleted afterwards.
            val processedRules = mutableListOf<XdScript>()
            var readmeExists = false
            zipFile.entries.iterator().asSequence().filter(XdScriptPackageCompanionUpdateClosure).forEach { entry ->
                when (FilenameUtils.getExtension(entry.name)) {
                    "js" -> {
                        val scriptBody = readString(zipFile, entry)
                        // URL-decodes the base name, so an entry "my%20rule.js" yields the script
                        // name "my rule".
                        val scriptName = FilenameUtils.getBaseName(entry.name).decodeFileName()
                        val script = workflow.findOrCreateScript(scriptName).apply {
                            this.script = scriptBody
                        }
                        // This runs once for each script entry, so the package keeps the time of
                        // the last script entry iterated.
                        workflow.updated = entry.time
                        if (calculateHash) {
                            script.originalHash = XdScript.calculateScriptHash(scriptBody)
                        }
                        processedRules += script
                    }
                    "json" -> try {
                        // An IOException while reading package metadata is only logged and the
                        // import goes on. Any other exception propagates.
                        packageJsonMarshaller.unmarshall(workflow, zipFile.getInputStream(entry))
                    } catch (e: IOException) {
                        logger.warn(e, XdScriptPackageCompanionUpdateClosure2x1(entry))
                    }
                    "mps" -> {
                        val s = localizer.localizedMsg("Workflow.Workflows_created_in_the_old_editor_are_not_allowed")
                        throw PackagingException(s)
                    }
                    "md" -> {
                        // Any entry with an md extension is stored here, not just README.md. When
                        // there are several, the last one read wins.
                        workflow.readMe = readString(zipFile, entry)
                        readmeExists = true
                    }
                    "properties" -> {
                    }
                    else -> logger.warn(XdScriptPackageCompanionUpdateClosure2x2(entry))
                }
            }
            // A package whose archive has no markdown entry loses any readme it had before.
            if (!readmeExists) workflow.readMe = null
            // This check runs only after every entry has already been applied to the existing
            // package.
            if (!workflow.isNew && workflow.isMpsPackage) {
                throw PackagingException("Problem with workflow named '${name}'. Replacing a workflow written in old editor with a one written on plain JS with is prohibited")
            }
            // Set subtraction uses entity equality. A script that some other path has already
            // removed is logged and skipped instead of failing the import.
            workflow.rules.asIterable().minus(processedRules).forEach { rule ->
                try {
                    rule.delete()
                } catch (ex: EntityRemovedInDatabaseException) {
                    logger.warn(ex, XdScriptPackageCompanionUpdateClosure3x1)
                }
            }

            // Imports run as the system user keep the previous updatedBy.
            xdLoggedInUser.takeUnless { it.isSystem }?.let {
                workflow.updatedBy = it
            }
            return workflow
        }

        /**
         * Always decodes as UTF-8, whatever encoding the archive declares.
         */
        private fun readString(zipFile: ZipFile, e: ZipArchiveEntry): String =
            IOUtils.toString(InputStreamReader(zipFile.getInputStream(e), StandardCharsets.UTF_8))

        private fun String.decodeFileName(): String = URLDecoder.decode(this, "UTF-8")

        /**
         * Application version and build joined by a dot. isCompatible and resetApiVersion compare
         * against this value.
         */
        val apiVersion: String
            get() = "${centralManager.appicationVersion}.${centralManager.appicationBuild}"
    }

    var name by xdRequiredStringProp()

    var version by xdRequiredIntProp()

    var title by xdStringProp()

    /**
     * Stored as a blob, so a long markdown text is not limited by string-property size.
     */
    var readMe by xdBlobStringProp()

    var autoAttach by xdBooleanProp()

    var allowAutoUpdate by xdBooleanProp()

    var readOnly by xdBooleanProp()

    /**
     * Expected script count used by isPredefinedUnmodified. Zero turns the count check off.
     */
    var originalScriptsCount by xdIntProp()

    /**
     * Epoch milliseconds, taken either from zip entry times or from DateTime.millis.
     */
    var updated by xdLongProp()

    var updatedBy by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.FAIL_PER_TYPE(XdScriptPackageUpdatedByClosure2))

    var minimalApiVersion: String? by xdStringProp()

    var language by xdLink1(XdPackageLanguage)

    var model by xdLink0_1(XdPersistentFile)

    /**
     * Packages from the old editor are identified only by having a model file attached.
     */
    val isMpsPackage
        get() = model != null

    /**
     * A null minimalApiVersion or debug mode always counts as compatible. Otherwise the stored
     * version must not exceed the running apiVersion, using the asVersion comparison.
     */
    val isCompatible: Boolean
        get() = minimalApiVersion?.run { centralManager.isAppDebugMode || asVersion(this) <= asVersion(apiVersion) }
            ?: true

    val rules: XdMutableQuery<XdScript> by XdPropertyCachedProvider(XdScriptPackageSpecialInlinedXdChildren0NClosure(XdScriptPackageRulesClosure2 as KProperty1<XdScript, XdScriptPackage?>, null))

    /**
     * Packages with a model are never touched here. Otherwise the timestamp is refreshed only when
     * a user is logged in, so background flushes without a user do not restamp it.
     */
    override fun beforeFlush() {
        if (!isMpsPackage) {
            if ((isNew || hasChanges(XdScriptPackageBeforeFlushClosure as KProperty1<XdScriptPackage, *>) || hasChanges(XdScriptPackageBeforeFlushClosure2 as KProperty1<XdScriptPackage, *>))
                && xdLoggedInUserOrNull != null) {
                val time = DateTime.now()
                resetUpdatedDate(time.millis, xdLoggedInUser)
            }
            // For packages named with PREDEFINED_PREFIX, a change to this tracked property
            // recomputes allowAutoUpdate from isPredefinedUnmodified.
            if (hasChanges(XdScriptPackageBeforeFlushClosure3 as KProperty1<XdScriptPackage, *>) && name.startsWith(PREDEFINED_PREFIX)) {
                allowAutoUpdate = isPredefinedUnmodified
            }
        }

    }

    /**
     * Looks the script up among this package's rules. A new script is linked to the package from
     * both sides.
     */
    fun findOrCreateScript(name: String): XdScript {
        return XdScript.findOrNew(rules.query(XdScriptPackageFindOrCreateScriptClosure eq name)) {
            this.name = name
            workflow = this@XdScriptPackage
            workflow.rules += this
        }
    }

    /**
     * For example, originalScriptsCount 3 with 4 rules gives false at once. With 0, the count is
     * skipped and every script must itself be unmodified.
     */
    val isPredefinedUnmodified: Boolean
        get() {
            if (isMpsPackage) {
                return allowAutoUpdate
            }
            if (originalScriptsCount != 0 && originalScriptsCount != rules.size) {
                return false
            }
            return rules.asIterable().all(XdScript::isPredefinedUnmodified)
        }

    /**
     * The zip goes through a temp file and its bytes are encoded as Base64 text. This is the
     * format updateFromBase64 reads back.
     */
    fun toBase64String(): String {
        val tmpFile = FileUtil.createTempFile("workflow", "zip").apply { deleteOnExit() }
        zipToFile(tmpFile)
        return String(Base64.encodeBase64(IOUtils.toByteArray(tmpFile.inputStream())), Charsets.UTF_8)
    }

    /**
     * Model packages contain only the model file plus the scripts, with no package.json or README.
     * Other packages get the marshalled package.json and README.md when a readme exists.
     */
    fun zipToFile(file: File, additionalFiles: Iterable<File> = emptyList()) {
        ZipArchiveOutputStream(file).use { zip ->
            if (isMpsPackage) {
                model?.apply {
                    zip.putEntry(name, size, content ?: throw IllegalArgumentException("Model content is empty"))
                } ?: throw IllegalStateException("Empty model")
            } else {
                val output = ByteArrayOutputStream().apply { packageJsonMarshaller.marshall(this@XdScriptPackage, this) }
                zip.putEntry("package.json", output.size().toLong(), output.toByteArray().inputStream())
                readMe?.let { readme ->
                    val bytes = readme.toByteArray(StandardCharsets.UTF_8)
                    zip.putEntry(README, bytes.size.toLong(), bytes.inputStream())
                }
            }

            rules.asIterable().forEach { rule ->
                val bytes = rule.script?.toByteArray(StandardCharsets.UTF_8) ?: byteArrayOf()
                zip.putEntry(XdScriptPackageZipToFileClosure.invoke(rule.name) + ".js", bytes.size.toLong(), bytes.inputStream())
                rule.html?.let { htmlContent ->
                    val htmlBytes = htmlContent.toByteArray(StandardCharsets.UTF_8)
                    zip.putEntry(XdScriptPackageZipToFileClosure.invoke(rule.name) + ".html", htmlBytes.size.toLong(), htmlBytes.inputStream())
                }
            }
            // Extra files are added by their bare file name, so two files with the same name
            // produce duplicate entries.
            additionalFiles.forEach {
                zip.putEntry(it.name, it.length(), it.inputStream())
            }
        }
    }

    fun isAccessible(operation: Operation, user: XdUser = xdLoggedInUser) = getAccessMessage(operation, user) == null

    /**
     * Returns null when access is allowed, and otherwise the message explaining the refusal.
     * isAccessible and update rely on that null check.
     */
    fun getAccessMessage(operation: Operation, user: XdUser = xdLoggedInUser): String? {
        // Deleting needs the same rights as updating. The message below still shows the requested
        // operation, so a DELETE refusal says "delete".
        val effectiveOperation = if (operation == Operation.DELETE) Operation.UPDATE else operation
        // The first non-null message produced from packageAccessControllers.controllers wins,
        // before any of the checks below.
        XdScriptPackageGetAccessMessageInlinedMapLazyClosure(packageAccessControllers.controllers, this, user, effectiveOperation)
            .firstOrNull { it != null }?.let { return it }
        // Read-only packages reject every operation except READ, unless the user is the system
        // user.
        if (effectiveOperation != Operation.READ && readOnly && !user.isSystem) {
            return localizer.localizedMsg("Workflow.Can_t_update_readOnly_workflow")
        }
        // Either permission is enough. A user with neither gets the localized refusal message.
        val isProjectOrGlobalAdmin = user.hasPermission(Permission.UPDATE_PROJECT) || user.hasPermission(Permission.ADMIN_READ_APP)
        return if (isProjectOrGlobalAdmin) null else
            localizer.localizedMsg("Workflow.Can_t_{update}_workflow_{1}_becase_you_have_no_rights", operation.name.toLowerCase(), name)
    }

    /**
     * Overwrites minimalApiVersion with the running apiVersion and logs a warning, so isCompatible
     * becomes true afterwards.
     */
    fun resetApiVersion() {
        val newVersion = apiVersion
        logger.warn { "Reset version for workflow $name from $minimalApiVersion to $newVersion" }
        minimalApiVersion = newVersion
    }

    /**
     * Sets both fields together. beforeFlush calls this with the current time and the logged-in
     * user.
     */
    fun resetUpdatedDate(to: Long, user: XdUser) {
        updated = to
        updatedBy = user
    }
}
