// Stand-in for Xodus DNQ's singleton entity types (the maker's library): the one entity of the type is created on first use.
package kotlinx.dnq.singleton

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.store.container.StoreContainer

abstract class XdSingletonEntityType<T : XdEntity>(entityTypeName: String? = null, storeContainer: StoreContainer) :
    XdNaturalEntityType<T>(entityTypeName, storeContainer) {

    /** Sets up the entity when it is created. */
    open fun T.initSingleton() {}

    fun get(): T {
        val store = entityStore
        XdModel.entitiesOf(store, entityType).firstOrNull()?.let { return wrap(it) }
        val id = store.transactional(isNew = true) { session ->
            wrap(session.newEntity(entityType)).apply {
                constructor()
                initSingleton()
            }.entity.id
        }
        return wrap(store.getEntity(id))
    }
}
