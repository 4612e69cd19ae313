/*
 * Persistent class for "Script" entities. run() registers this instance with DnqUtils, and the
 * static constructor methods look that instance up, so run must come first. It builds a script's
 * full name from its linked workflow, and detects unmodified predefined scripts by comparing an
 * MD5 of the text with a stored hash. It also finds scripts by package name, version and
 * case-insensitive name, and pulls readable messages out of JavaScript exceptions.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.UnsupportedEncodingException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;

public class ScriptImpl extends BasePersistentClassImpl {
	private static String __ENTITY_TYPE__ = "Script";

	public void run(){
		// initializing thet instance of the class in DnqUtils
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
	}

	@Override
	protected Entity _constructor(String entityType) {
		Entity entity = super._constructor(entityType);
		return entity;
	}

	protected Entity _constructor(String name, String entityType) {
		Entity entity = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
		return entity;
	}

	public ScriptFullName getFullName(Entity entity) {
		// MPS packages produce the unconverted "pkg->name" form, and all other packages produce
		// "pkg/name".
		return new ScriptFullName(entity,
				!((WorkflowImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "workflow"), "Workflow"))
						.isMpsPackage(AssociationSemantics.getToOne(entity, "workflow"))
		);
	}

	public boolean isPredefinedUnmodified(Entity entity) {
		Entity pkg = AssociationSemantics.getToOne(entity, "workflow");

		String packageName = (String) PrimitiveAssociationSemantics.get(pkg, "name", String.class, null);

		// A package with no name never counts as predefined.
		if (packageName == null) {
			return false;
		}

		// Both conditions must hold: the package name has the bundled-workflow prefix, and the
		// hash of the current script text equals the stored "originalHash".
		return packageName.startsWith("@jetbrains/youtrack-workflow-") &&
				nullSafeEquals(calculateScriptHash(PrimitiveAssociationSemantics.getBlobAsString(entity, "script")), PrimitiveAssociationSemantics.get(entity, "originalHash", String.class, null));
	}

	public static Entity constructor() {
		return ((ScriptImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
	}

	public static Entity constructor(String name) {
		return ((ScriptImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
	}

	public static Entity find(@NotNull ScriptFullName fullName) {
    Entity workflow = null;
    // Among workflows with this name, the first one whose version equals fullName.getVersion()
    // wins. Because an unset version is 0, only a version-0 workflow can match then.
    for (Entity w : QueryOperations.query(null, "Workflow", new PropertyEqual("name", fullName.getPkg()))) {
      if (((Integer) PrimitiveAssociationSemantics.get(w, "version", Integer.class, null)).intValue() == fullName.getVersion()) {
        workflow = w;
        break;
      }
    }
    if (EntityOperations.equals(workflow, null)) {
      return null;
    }

    for (Entity s : QueryOperations.query(null, "Script", new LinkEqual("workflow", workflow))) {
      // Scripts without a name are skipped. The name match ignores case, and the first hit is
      // returned.
      if (PrimitiveAssociationSemantics.get(s, "name", String.class, null) != null && ((String) PrimitiveAssociationSemantics.get(s, "name", String.class, null)).equalsIgnoreCase(fullName.getName())) {
          return s;
      }
    }
    return null;
  }

	public static String getExceptionMessage(JavaScriptException jse) {
		// Thrown non-objects, such as a plain string, are reported with toString.
		if (!(jse.getValue() instanceof ScriptableObject)) {
			return jse.getValue().toString();
		}

		ScriptableObject value = (ScriptableObject) jse.getValue();
		Object m = value.get("message", value);
		String message;
		// The "message" property is used only when it is text. Otherwise the whole object's string
		// form is reported.
		if (m != null && m instanceof CharSequence) {
			message = m.toString();
		} else {
			message = value.toString();
		}

		return message;
	}

	public static String calculateScriptHash(String script) {
		try {
			// Carriage returns are removed first, so "a\r\nb" and "a\nb" hash alike. The 16 raw
			// digest bytes are then read as a UTF-8 string, and stored hashes must be produced the
			// same way to compare equal.
			return new String(DigestUtils.md5(script.indexOf('\r') >= 0 ? script.replace("\r", "") : script), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean nullSafeEquals(Object a, Object b) {
		return a != null ? a.equals(b) : a == b;
	}
}
