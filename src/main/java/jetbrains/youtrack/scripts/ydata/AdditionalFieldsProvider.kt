package jetbrains.youtrack.scripts.ydata

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.scripts.meta.YBundle
import jetbrains.youtrack.scripts.meta.YCustomField

/**
 * Provides custom fields, and the bundles of their values, beyond those attached to a project.
 */
interface AdditionalFieldsProvider {
    fun getAdditionalCustomFields(project: Entity): List<YCustomField>

    /**
     * The same fields as [getAdditionalCustomFields], built without their bundles.
     */
    fun getAdditionalCustomFieldsNoBundles(project: Entity): List<YCustomField>

    fun getAdditionalBundles(project: Entity): Map<String, YBundle>

    fun getAdditionalDefaultCustomFields(): List<YCustomField>

    fun getAdditionalDefaultBundles(): Map<String, YBundle>
}
