package jetbrains.youtrack.scripts.meta

import javax.xml.bind.annotation.XmlEnum
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.core.annotations.PluginSandbox

/**
 * Cardinality of a field, a method parameter or a return value.
 */
@XmlType(name = "cardinality")
@XmlEnum
enum class YCardinality(
        @get:PluginSandbox val isNullable: Boolean,
        @get:PluginSandbox val isMultiple: Boolean
) {
    _0_1(true, false),
    _1(false, false),
    _0_N(true, true),
    _1_N(false, true);

    companion object {
        /**
         * Cardinalities by the names of the entity store's association end cardinalities.
         */
        val CONSTS: Map<String, YCardinality> = mapOf(
                "_0_1" to _0_1,
                "_1" to _1,
                "_0_n" to _0_N,
                "_1_n" to _1_N
        )

        fun get_0_1() = _0_1

        fun get_1() = _1

        fun get_0_N() = _0_N
    }
}
