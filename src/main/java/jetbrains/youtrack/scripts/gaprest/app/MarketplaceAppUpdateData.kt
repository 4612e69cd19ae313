/*
 * Carries an app update's marketplace id and version, with no access restriction of its own.
 */
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class MarketplaceAppUpdateData : SingletonEntity() {

    var marketplaceUpdateId by integer()

    var version by string()

    override fun isAccessible(): Boolean {
        return true
    }
}
