/*
 * Adapts a stored app package to a REST entity whose incoming partial copy is merged through
 * updateFrom. The merge checks which fields the incoming copy provides and handles each group in a
 * fixed order: creation or renaming, the auto-attach permission and attachability checks, plain
 * field copies, the manifest, the settings and entity-extension files, and then the remaining
 * fields. After the settings or extension files change, their declarations are reprocessed against
 * the backing plugin. The access methods combine plugin-level permission checks with an extra gate
 * for hidden package names, and marketplace apps are blocked from export and from renaming.
 */
package jetbrains.youtrack.scripts.gaprest

import java.io.ByteArrayInputStream

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import jetbrains.youtrack.scripts.attributes.SettingsDeclarationContainer
import jetbrains.youtrack.scripts.attributes.entityExtensionService
import jetbrains.youtrack.scripts.attributes.service.appSettingsService
import jetbrains.youtrack.scripts.gaprest.app.AppVendor
import jetbrains.youtrack.scripts.loader.PackageManifest
import jetbrains.youtrack.scripts.loader.generateDefault
import jetbrains.youtrack.scripts.loader.manifestJsonMarshaller
import jetbrains.youtrack.scripts.persistent.canBeAttached
import jetbrains.youtrack.scripts.persistent.globalConfig
import jetbrains.youtrack.scripts.persistent.versionString
import jetbrains.youtrack.scripts.persistent.pluginSecurity
import jetbrains.youtrack.scripts.persistent.applyManifest
import jetbrains.youtrack.scripts.persistent.assertNameForUserWorkflow
import jetbrains.youtrack.scripts.persistent.regenerateManifestJson

import kotlinx.dnq.util.hasChanges

@SecondarySerializer
abstract class AbstractScriptPackage : DatabaseEntity() {
    companion object {
        /**
         * A package named in this set counts as hidden, so isHidden limits access to it.
         */
        val hiddenImportScriptPackages: Set<String> = setOf("@jetbrains/youtrack-json-client")

        fun String.isHiddenImportScriptPackage(): Boolean {
            return hiddenImportScriptPackages.contains(this)
        }

        /**
         * This uses exact string matches only. Together with the hidden set, it decides isHidden.
         */
        fun String.isKotlinRuntime(): Boolean {
            return this == "@jetbrains/kotlin" || this == "@jetbrains/kotlin-workflow-api"
        }
    }

    override val xdEntity: XdPlugin by entityDelegate()

    // Instance properties

    open var name: String by string_required()

    open var title: String? by string()

    /**
     * The version is read from the backing entity on every access and is not stored on this
     * wrapper.
     */
    open val version: String get() = xdEntity.versionString

    open var autoAttach: Boolean by boolean()

    open val allowAutoUpdate: Boolean by boolean()

    open var permanent: Boolean by boolean()

    open val minimalApiVersion: String? by string()

    open val maximalApiVersion: String? by string()

    open var icon: String? by string()

    open var darkIcon: String? by string()

    /**
     * A vendor is built only when vendorName is non-null and non-empty, so a missing name and an
     * empty name both give null.
     */
    open val vendor: AppVendor?
        get() = if (!xdEntity.vendorName.isNullOrEmpty()) {
            AppVendor(this, xdEntity.vendorName, xdEntity.vendorUrl, xdEntity.vendorEmail)
        } else {
            null
        }

    open val hasWidgetOrHttp: Boolean get() = xdEntity.hasWidgetOrHttp

    open val fromMarketplace: Boolean get() = xdEntity.isFromMarketplace

    var model: String? by doCreateTextWrapper()

    var manifestFile: AppConfigFile? by directed(AppConfigFile::class.java)

    var settingsFile: AppConfigFile? by directed(AppConfigFile::class.java)

    var entityExtensionsFile: AppConfigFile? by directed(AppConfigFile::class.java)

    var restoreStatus: Status? by nullableDelegate(AbstractScriptPackageRestoreStatusClosure2)

    // Model

    override fun updateFrom(that: Entity) {
        // Base fields are merged before any checks below run.
        super.updateFrom(that)

        // A smart cast lets the incoming entity's typed properties be used below. It throws
        // ClassCastException if the entity is some other type.
        that as AbstractScriptPackage

        // A new entity gets a generated default manifest through init. An existing one goes
        // through the rename and retitle path instead.
        if (that.provides(AbstractScriptPackageUpdateFromClosure) || that.provides(AbstractScriptPackageUpdateFromClosure2)) {
            if (entity.isNew) {
                init(that)
            } else {
                updateNameAndTitle(that)
            }
        }

        // Setting the flag needs ADMIN_UPDATE_APP. On a new entity, any provided value counts as a
        // change. On an existing one, only a differing value does, so an incoming false over a
        // stored false passes without the permission.
        if (that.provides(AbstractScriptPackageUpdateFromClosure3)
            && !security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
            && (entity.isNew || this.autoAttach != that.autoAttach)
        ) {
            throw LocalizedForbiddenException("Workflow.forbidden_to_update_autoattach", Permission.ADMIN_UPDATE_APP.visibleName)
        }

        // The check runs before the apply below, so an unattachable app never stores autoAttach =
        // true.
        if (that.provides(AbstractScriptPackageUpdateFromClosure4) && that.autoAttach && !xdEntity.canBeAttached) {
            throw BadRequestException(localizer.localizedMsg("XdProjectPluginConfiguration.App_{0}_cannot_be_attached_to_a_project_since_it_contains_only_global-level_modules", xdEntity.name))
        }

        this.apply(that, AbstractScriptPackageUpdateFromClosure5)

        if (that.provides(AbstractScriptPackageUpdateFromClosure6)) {
            updateManifest(that)
        }

        if (that.provides(AbstractScriptPackageUpdateFromClosure7)) {
            // The !! throws NullPointerException if the field is provided with a null value. If
            // this package has no settings file, nothing is copied, but the declarations are still
            // reprocessed.
            this.settingsFile?.updateFrom(that.settingsFile!!)

            // Declarations are reprocessed after the file update so they reflect the new content.
            appSettingsService.processDeclarations(xdEntity.globalConfig as SettingsDeclarationContainer)
        }

        if (that.provides(AbstractScriptPackageUpdateFromClosure8)) {
            this.entityExtensionsFile?.updateFrom(that.entityExtensionsFile!!)

            entityExtensionService.processDeclarations(xdEntity)
        }

        if (that.provides(AbstractScriptPackageUpdateFromClosure9)) {
            this.apply(that, AbstractScriptPackageUpdateFromClosure10)
        }


        if (that.provides(AbstractScriptPackageUpdateFromClosure11)) {
            this.apply(that, AbstractScriptPackageUpdateFromClosure12)
        }
    }

    /**
     * The steps run in order: copy the file, parse it, validate it, check the name, then apply it
     * to the plugin entity. A missing or content-less incoming manifest is rejected with
     * IllegalStateException.
     */
    private fun updateManifest(that: AbstractScriptPackage) {
        val manifestFile = that.manifestFile

        if (manifestFile?.content != null) {
            this.manifestFile?.updateFrom(that.manifestFile!!)

            val manifest = that.manifestFile!!.getToPackageManifest()
            manifest.validate()
            XdPlugin.assertNameForUserWorkflow(manifest.name)

            xdEntity.applyManifest(manifest)
        } else {
            throw IllegalStateException("manifest.json can't be null")
        }
    }

    /**
     * The 'name' field must be provided. The title falls back to the name when it is not provided
     * or is blank; for example, a title of "  " becomes the name.
     */
    private fun init(that: AbstractScriptPackage) {
        if (!that.provides(AbstractScriptPackageInitClosure)) {
            throw BadRequestException("'name' is required")
        }

        XdPlugin.assertNameForUserWorkflow(that.name)

        val title = if (that.provides(AbstractScriptPackageInitTitleClosure) && !that.title.isNullOrBlank()) that.title
        else that.name

        // The visual flag is true whenever the field is present, whatever its value.
        val visual = that.provides(AbstractScriptPackageInitVisualClosure)

        val manifest = PackageManifest.generateDefault(that.name, title, visual)
        xdEntity.applyManifest(manifest)
    }

    private fun updateNameAndTitle(that: AbstractScriptPackage) {
        // The name check runs before apply, so a rejected name is never written.
        if (that.provides(AbstractScriptPackageUpdateNameAndTitleClosure)) {
            XdPlugin.assertNameForUserWorkflow(that.name)
            this.apply(that, AbstractScriptPackageUpdateNameAndTitleClosure2)
        }

        // Blank titles are skipped, so this path can never clear a title.
        if (that.provides(AbstractScriptPackageUpdateNameAndTitleClosure3) && !that.title.isNullOrBlank()) {
            this.apply(that, AbstractScriptPackageUpdateNameAndTitleClosure4)
        }

        // This runs only when the applies above actually changed a stored value. For a marketplace
        // app, it throws after those values were already applied. Otherwise, the manifest JSON is
        // regenerated to match.
        if (xdEntity.hasChanges(AbstractScriptPackageUpdateNameAndTitleClosure5) || xdEntity.hasChanges(AbstractScriptPackageUpdateNameAndTitleClosure6)) {
            this.forbidForMarketplaceApp()
            xdEntity.regenerateManifestJson()
        }
    }

    private fun AppConfigFile.getToPackageManifest(): PackageManifest {
        // The content is decoded as UTF-8. The !! throws on null content, which updateManifest
        // checks for before calling this.
        return manifestJsonMarshaller.unmarshall(ByteArrayInputStream(this.content!!.toByteArray(Charsets.UTF_8)))
    }

    //security methods

    override fun canUpdate() = canAccess(Operation.UPDATE)

    override fun isAccessible(): Boolean = canAccess(Operation.READ)

    /**
     * Unlike canUpdate, which returns a boolean, this throws ForbiddenException carrying the
     * message returned by pluginSecurity.
     */
    override fun assertUpdateAccess() {
        pluginSecurity.getAccessError(xdEntity, Operation.UPDATE)?.let {
            throw ForbiddenException(it)
        }
    }

    fun assertExportAccess() {
        if (fromMarketplace) {
            throw ForbiddenException(localizer.localizedMsg("App.Marketplace_app_cannot_be_exported"))
        }
    }

    fun forbidForMarketplaceApp() {
        if (fromMarketplace) {
            throw ForbiddenException(localizer.localizedMsg("App.Marketplace_app_cannot_be_modified"))
        }
    }

    /**
     * A permanent package can never be deleted, whatever its access rights.
     */
    open fun canDelete(): Boolean {
        return !xdEntity.permanent && canAccess(Operation.DELETE)
    }

    fun canAccess(operation: Operation): Boolean {
        // Every package needs plugin-level access for the operation. A hidden one also needs
        // ADMIN_UPDATE_APP and allowAccessToSystemScripts, so "@jetbrains/kotlin" is refused for a
        // user without that permission.
        return xdEntity.isAccessible(operation) && (!isHidden || (security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP) && allowAccessToSystemScripts))
    }

    /**
     * The property is open, so subclasses can widen or narrow which packages are hidden.
     */
    open val isHidden: Boolean get() = name.isHiddenImportScriptPackage() || name.isKotlinRuntime()
}
