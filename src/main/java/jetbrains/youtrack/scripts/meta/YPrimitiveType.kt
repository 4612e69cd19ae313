/*
 * Maps primitive type names to Java classes and turns custom-field type names into primitive
 * names. TYPES is the single name-to-class table, and SIMPLE_CF_TYPES only renames into its keys.
 * The companion functions resolve names to classes and classes to names.
 */
package jetbrains.youtrack.scripts.meta

import java.io.InputStream
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlType
import org.joda.time.Period

@XmlType(name = "primitiveType")
@XmlAccessorType(XmlAccessType.FIELD)
open class YPrimitiveType(name: String) : YType(name) {
    /**
     * Throws NullPointerException for names that are not TYPES keys, such as "integer".
     */
    open val typeClass: Class<*>?
        get() = YPrimitiveType.getPrimitiveTypeClass(super.name)

    companion object {
        const val DATE_TYPE = "instant"
        const val DATE_TIME_TYPE = "dateTime"
        const val INT_TYPE = "int"
        const val FLOAT_TYPE = "float"
        const val PERIOD_TYPE = "period"
        const val STRING_TYPE = "string"
        const val TEXT_TYPE = "text"
        // Several names share a class: "long", "instant" and "dateTime" map to Long; "float" and
        // "double" map to Double; "string" and "text" map to String.
        private val TYPES: Map<String, Class<*>> = mapOf(
                INT_TYPE to Int::class.javaObjectType,
                "long" to Long::class.javaObjectType,
                FLOAT_TYPE to java.lang.Double::class.java,
                "double" to java.lang.Double::class.java,
                "boolean" to Boolean::class.javaObjectType,
                "void" to Void::class.java,
                STRING_TYPE to String::class.java,
                DATE_TYPE to Long::class.javaObjectType,
                PERIOD_TYPE to Period::class.java,
                "blob" to InputStream::class.java,
                DATE_TIME_TYPE to Long::class.javaObjectType,
                TEXT_TYPE to String::class.java
        )
        private val SIMPLE_CF_TYPES: Map<String, String> = mapOf(
                "integer" to INT_TYPE,
                FLOAT_TYPE to FLOAT_TYPE,
                "date" to DATE_TYPE,
                "date and time" to DATE_TIME_TYPE,
                PERIOD_TYPE to PERIOD_TYPE,
                "readOnly" to STRING_TYPE,
                "text" to STRING_TYPE)
        // "float", "period" and "text" appear in both maps, but the set holds each of them once.
        val primitiveTypes: Set<String> = TYPES.keys + SIMPLE_CF_TYPES.keys

        fun getPrimitiveTypeClass(name: String): Class<*> {
            return TYPES[name]!!
        }

        fun getPrimitiveTypeName(name: String): String {
            // TYPES keys are checked first, so "float" and "text" come back unchanged. "date"
            // becomes "instant", and an unknown name is returned as given.
            return if (TYPES.containsKey(name)) name else SIMPLE_CF_TYPES.getOrDefault(name, name)
        }


        // mapOf keeps insertion order, so a shared class yields the first matching name: Long
        // gives "long", Double gives "float" and String gives "string". Only boxed classes match,
        // so int.class returns null.
        fun getRespectivePrimitiveTypeName(clazz: Class<*>): String? {
            return TYPES.entries
                    .firstOrNull {
                        it.value == clazz
                    }?.key
        }
    }
}
