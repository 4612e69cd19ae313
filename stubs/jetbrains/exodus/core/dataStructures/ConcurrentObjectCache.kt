// Stand-in for Xodus' concurrent object cache (the maker's library): keeps at most [size] objects, dropping the one
// used least recently.
package jetbrains.exodus.core.dataStructures

class ConcurrentObjectCache<K, V>(private val size: Int) {
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>) = this.size > this@ConcurrentObjectCache.size
    }

    fun tryKey(key: K): V? = synchronized(map) { map[key] }

    fun cacheObject(key: K, value: V): V? = synchronized(map) { map.put(key, value) }
}
