/*
 * Defines the persistent enum "PackageLanguage" with two constants, JS and KT. Each constant's
 * update writes its lowercase name, "js" or "kt", into the entity's "name" property. run()
 * registers both this class instance and the enum container with DnqUtils under the entity type,
 * so generic lookups by type name can find them. The display name comes from the stored enum
 * constant name instead of the superclass result.
 */
package jetbrains.youtrack.scripts.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PackageLanguageImpl extends BasePersistentClassImpl {
	private static String __ENTITY_TYPE__ = "PackageLanguage";

	/**
	 * getAll builds its array at call time, so it can refer to JS and KT even though they are
	 * initialised after this container.
	 */
	public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
		public final EnumConst[] getAll() {
			return new EnumConst[]{JS, KT};
		}
		public final EnumConst.Container[] getReferencedEnums() {
			return new EnumConst.Container[0];
		}
		public void initStaticVariables() {
		}
	};

	/**
	 * The container field is declared above, so it is already set when each constant is
	 * constructed.
	 */
	public static final EnumConst JS = new EnumConst("JS", "PackageLanguage", __CONTAINER__) {
		public final void update(Entity entity) {
			updateConstructor("js", entity);
		}
	};

	public static final EnumConst KT = new EnumConst("KT", "PackageLanguage", __CONTAINER__) {
		public final void update(Entity entity) {
			updateConstructor("kt", entity);
		}
	};

	private static final String CLASS_SIMPLE_NAME = "PackageLanguage";


	public void run(){
		// initializing thet instance of the class in DnqUtils
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
		// initializing thet instance of the enum container in DnqUtils
		DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
	}

	@Override
    public String getDisplayName(Entity entity) {
        // The superclass result is discarded. Only the "__ENUM_CONST_NAME__" property is returned.
        super.getDisplayName(entity);
		return (String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
    }

	private static void updateConstructor(String name, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
	}
}
