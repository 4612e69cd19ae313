// Stand-in for Xodus DNQ's untyped association helpers (the maker's library): read and write the properties and links
// of entities of the in-memory store, keeping both sides of two-sided links.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity

object PrimitiveAssociationSemantics {
    @JvmStatic
    fun <T> get(entity: Entity?, propertyName: String, propertyType: Class<T>, nullValue: T?): T? {
        @Suppress("UNCHECKED_CAST")
        return (entity?.getProperty(propertyName) as T?) ?: nullValue
    }

    @JvmStatic
    fun get(entity: Entity?, propertyName: String, nullValue: Any?): Any? = entity?.getProperty(propertyName) ?: nullValue

    @JvmStatic
    fun set(entity: Entity, propertyName: String, value: Comparable<*>?) {
        if (value == null) entity.deleteProperty(propertyName) else entity.setProperty(propertyName, value)
    }

    @JvmStatic
    fun set(entity: Entity, propertyName: String, value: Comparable<*>?, clazz: Class<*>) = set(entity, propertyName, value)

    @JvmStatic
    fun getBlobAsString(entity: Entity?, blobName: String): String? = entity?.getBlobString(blobName)

    @JvmStatic
    fun setBlobWithFixedNewlines(entity: Entity, blobName: String, value: String?) {
        if (value == null) entity.deleteBlob(blobName) else entity.setBlobString(blobName, value.replace("\r\n", "\n"))
    }

    /** The value before the current session changed it. */
    @JvmStatic
    fun getOldValue(entity: TransientEntity, propertyName: String, nullValue: Any?): Any? =
        entity.persistentEntity.getProperty(propertyName) ?: nullValue
}

object AssociationSemantics {
    @JvmStatic
    fun getToOne(entity: Entity?, linkName: String): Entity? = entity?.getLink(linkName)

    @JvmStatic
    fun getToMany(entity: Entity?, linkName: String): Iterable<Entity> = entity?.getLinks(linkName) ?: emptyList()
}

object DirectedAssociationSemantics {
    @JvmStatic
    fun setToOne(source: Entity, linkName: String, target: Entity?) {
        source.setLink(linkName, target)
    }

    @JvmStatic
    fun createToMany(source: Entity, linkName: String, target: Entity?) {
        target?.let { source.addLink(linkName, it) }
    }

    @JvmStatic
    fun removeToMany(source: Entity, linkName: String, target: Entity?) {
        target?.let { source.deleteLink(linkName, it) }
    }

    @JvmStatic
    fun clearToMany(source: Entity, linkName: String) = source.deleteLinks(linkName)
}

/** Two-sided links: [sourceToTarget] on the source, [targetToSource] on the target. */
object UndirectedAssociationSemantics {
    @JvmStatic
    fun setOneToOne(source: Entity, sourceToTarget: String, targetToSource: String, target: Entity?) {
        source.getLink(sourceToTarget)?.deleteLink(targetToSource, source)
        target?.getLink(targetToSource)?.deleteLink(sourceToTarget, target)
        source.setLink(sourceToTarget, target)
        target?.setLink(targetToSource, source)
    }

    @JvmStatic
    fun createOneToMany(one: Entity, oneToMany: String, manyToOne: String, many: Entity) {
        many.getLink(manyToOne)?.deleteLink(oneToMany, many)
        one.addLink(oneToMany, many)
        many.setLink(manyToOne, one)
    }

    @JvmStatic
    fun removeOneToMany(one: Entity, oneToMany: String, manyToOne: String, many: Entity) {
        one.deleteLink(oneToMany, many)
        many.deleteLink(manyToOne, one)
    }

    @JvmStatic
    fun clearOneToMany(one: Entity, oneToMany: String, manyToOne: String) =
        one.getLinks(oneToMany).toList().forEach { removeOneToMany(one, oneToMany, manyToOne, it) }

    @JvmStatic
    fun setManyToOne(one: Entity?, oneToMany: String, manyToOne: String, many: Entity) {
        many.getLink(manyToOne)?.deleteLink(oneToMany, many)
        many.setLink(manyToOne, one)
        one?.addLink(oneToMany, many)
    }

    @JvmStatic
    fun createManyToMany(source: Entity, sourceToTarget: String, targetToSource: String, target: Entity) {
        source.addLink(sourceToTarget, target)
        target.addLink(targetToSource, source)
    }

    @JvmStatic
    fun removeManyToMany(source: Entity, sourceToTarget: String, targetToSource: String, target: Entity) {
        source.deleteLink(sourceToTarget, target)
        target.deleteLink(targetToSource, source)
    }

    @JvmStatic
    fun clearManyToMany(source: Entity, sourceToTarget: String, targetToSource: String) =
        source.getLinks(sourceToTarget).toList().forEach { removeManyToMany(source, sourceToTarget, targetToSource, it) }
}

/** Parent/child links: the parent holds [parentToChild], each child holds [childToParent]. */
object AggregationAssociationSemantics {
    @JvmStatic
    fun setOneToOne(parent: Entity?, parentToChild: String, childToParent: String, child: Entity?) {
        if (parent == null) {
            child?.getLink(childToParent)?.deleteLink(parentToChild, child)
            child?.deleteLinks(childToParent)
            return
        }
        UndirectedAssociationSemantics.setOneToOne(parent, parentToChild, childToParent, child)
    }

    @JvmStatic
    fun createOneToMany(parent: Entity, parentToChild: String, childToParent: String, child: Entity) =
        UndirectedAssociationSemantics.createOneToMany(parent, parentToChild, childToParent, child)

    @JvmStatic
    fun removeOneToMany(parent: Entity, parentToChild: String, childToParent: String, child: Entity) =
        UndirectedAssociationSemantics.removeOneToMany(parent, parentToChild, childToParent, child)

    @JvmStatic
    fun clearOneToMany(parent: Entity, parentToChild: String) = parent.getLinks(parentToChild).toList().forEach { it.delete() }

    @JvmStatic
    fun setManyToOne(parent: Entity?, parentToChild: String, childToParent: String, child: Entity) =
        UndirectedAssociationSemantics.setManyToOne(parent, parentToChild, childToParent, child)
}
