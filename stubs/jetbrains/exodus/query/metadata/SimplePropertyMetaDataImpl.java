// Stand-in for the Xodus metadata of a simple (primitive, text or blob) property of an entity type.
package jetbrains.exodus.query.metadata;

public class SimplePropertyMetaDataImpl implements PropertyMetaData {
    private final String name;
    private final String primitiveTypeName;
    private final PropertyType type;

    public SimplePropertyMetaDataImpl(String name, String primitiveTypeName, PropertyType type) {
        this.name = name;
        this.primitiveTypeName = primitiveTypeName;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PropertyType getType() {
        return type;
    }

    /** The simple name of the property's value class: String, Boolean, Long, Integer, Double... */
    public String getPrimitiveTypeName() {
        return primitiveTypeName;
    }
}
