// Stand-in for Xodus DNQ's untyped query helpers (the maker's library).
package jetbrains.teamsys.dnq.runtime.queries

object QueryOperations {
    @JvmStatic
    fun <T> concat(left: Iterable<T>?, right: Iterable<T>?): Iterable<T> = (left ?: emptyList()) + (right ?: emptyList())

    @JvmStatic
    fun <T> exclude(left: Iterable<T>?, right: Iterable<T>?): Iterable<T> = (right ?: emptyList()).toSet().let { r -> (left ?: emptyList()).filter { it !in r } }

    @JvmStatic
    fun <T> getFirst(iterable: Iterable<T>?): T? = iterable?.firstOrNull()
}
