// Stand-in for the Xodus metadata of a property of an entity type.
package jetbrains.exodus.query.metadata;

public interface PropertyMetaData {
    String getName();

    PropertyType getType();
}
