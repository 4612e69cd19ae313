/*
 * Parses and formats script full names in two shapes: the current "pkg/name", marked converted,
 * and the older "pkg->name". The converted flag chooses the separator in toString and also takes
 * part in equality. hashCode is derived from toString, so equal names hash alike. The version
 * field can be changed after construction and is ignored by both equals and hashCode.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import jetbrains.exodus.entitystore.Entity;

public class ScriptFullName {

    private static final Pattern NEW_NAME_PATTERN = Pattern.compile("(.+/)+(.+)");
    private static final Pattern OLD_NAME_PATTERN = Pattern.compile("(.+->)+(.+)");

    public final boolean converted;
    private String myPkg;
    private String myName;
    /**
     * Defaults to 0 until setVersion is called. ScriptImpl.find matches it against the workflow
     * version.
     */
    private int myVersion;

    public ScriptFullName(String pkg, String name) {
        this(pkg, name, /* converted */true);
    }

    public ScriptFullName(String pkg, String name, boolean converted) {
        setPkg(pkg);
        setName(name);
        this.converted = converted;
    }

    public ScriptFullName(String fullName) {
        int delimenterLength ;
        Matcher matcher;
        // Any "->" selects the old form, even if '/' also appears: "a/b->c" gives package "a/b"
        // and name "c".
        if (fullName.contains("->")) {
            matcher = OLD_NAME_PATTERN.matcher(fullName);
            delimenterLength = 2;
            converted = false;
        } else {
            matcher = NEW_NAME_PATTERN.matcher(fullName);
            delimenterLength = 1;
            converted = true;
        }

        // A name with no separator, or with nothing after the last one (such as "kotlin" or "a/"),
        // throws.
        if (matcher.find()) {
            String p = matcher.group(1);
            // Trims the trailing separator captured in group 1: "pkg->" loses two characters and
            // "pkg/" loses one.
            setPkg(StringUtils.substring(p, 0, p.length() - delimenterLength));
            setName(matcher.group(2));
        } else {
            throw new IllegalArgumentException("Invalid full name format");
        }
    }

    public ScriptFullName(Entity s) {
        this(s, /* converted */true);
    }

    public ScriptFullName(Entity s, boolean converted) {
        // The package is the name of the linked "workflow" entity, and the name is the script's
        // own "name" property.
        this((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(s, "workflow"), "name", String.class, null)
            , (String) PrimitiveAssociationSemantics.get(s, "name", String.class, null), converted);
    }

    public String toString() {
        if (converted)
            return getPkg() + "/" + getName();
        else
            return getPkg() + "->" + getName();
    }

    public boolean equals(Object object) {
        if (object instanceof ScriptFullName) {
            ScriptFullName that = (ScriptFullName) object;
            // "a/b" and "a->b" are unequal because converted differs, which matches their
            // different toString hash codes.
            return this.converted == that.converted && eqPkg(getPkg(), that.getPkg()) && eqName(getName(), that.getName());
        }
        return false;
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String getPkg() {
        return myPkg;
    }

    private void setPkg(String value) {
        myPkg = value;
    }

    public String getName() {
        return myName;
    }

    private void setName(String value) {
        myName = value;
    }

    public int getVersion() {
        return myVersion;
    }

    public void setVersion(int value) {
        myVersion = value;
    }

    private static boolean eqName(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }

    private static boolean eqPkg(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }
}
