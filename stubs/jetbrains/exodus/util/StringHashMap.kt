// Stand-in for the Xodus string-keyed hash map: a map of strings to values.
package jetbrains.exodus.util

class StringHashMap<V> : HashMap<String, V>()
