/*
 * Abstract persistent dashboard entity whose only state is its collection of widget embeddings.
 */
package jetbrains.youtrack.scripts.gaprest.dashboard

import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.child_many

@RestInternal
abstract class AbstractDashboard : DatabaseEntity() {
    /**
     * Child collection of embeddings, tied to each embedding through its targetEntity property.
     */
    var widgets by child_many(DashboardWidgetEmbedding::class.java, DashboardWidgetEmbedding::targetEntity)
}
