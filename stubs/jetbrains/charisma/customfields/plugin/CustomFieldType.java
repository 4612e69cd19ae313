// Stand-in for the host server's custom field types (jetbrains.charisma.customfields.plugin.CustomFieldType): a kind of
// issue custom field (string, integer, enum[1], user[*], ...), with the type of its values, how they are kept on issues
// and whether a field holds several. T is the project custom field class of the type, V the value class.
package jetbrains.charisma.customfields.plugin;

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype;
import jetbrains.charisma.customfields.persistence.XdProjectCustomField;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.core.persistent.issue.XdProject;

public abstract class CustomFieldType<T, V> {
    private final String name;
    private final String valueType;
    private final boolean multiValue;
    private final String namePresentation;

    protected CustomFieldType(String name, String valueType, boolean multiValue, String namePresentation) {
        this.name = name;
        this.valueType = valueType;
        this.multiValue = multiValue;
        this.namePresentation = namePresentation;
    }

    /** The name of the type, e.g. "enum[1]" or "date and time". */
    public String getName() {
        return name;
    }

    /** The type of the values: a primitive type name or an entity type. */
    public String getValueType() {
        return valueType;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public String getNamePresentation() {
        return namePresentation;
    }

    /** The prototype (the field definition) of this type named [name]; made when there is none of that name. */
    public XdCustomFieldPrototype findOrCreatePrototype(String name) {
        return XdCustomFieldPrototype.Companion.findOrCreate(name, this);
    }

    /** Tells the store's model about the issue link that keeps the values of a field of this type (for entity values). */
    public void registerAssociation(XdCustomFieldPrototype prototype) {
    }

    /** The value of the field of [prototype] on [issue]. */
    public abstract Object getValue(XdIssue issue, XdCustomFieldPrototype prototype);

    /** Sets the value of the field of [prototype] on [issue]. */
    public abstract void setValue(XdIssue issue, XdCustomFieldPrototype prototype, Object value);

    /** Whether [value] may be the value of the field of [prototype] on [issue]. */
    public abstract boolean canSetValue(XdIssue issue, XdCustomFieldPrototype prototype, Object value);

    /** A new field of [prototype] in [project]. */
    public abstract XdProjectCustomField createProjectCustomField(XdCustomFieldPrototype prototype, XdProject project);

    @Override
    public String toString() {
        return name;
    }
}
