/*
 * A map wrapper with no size limit or eviction; the LinkedHashMap keeps keys in insertion order.
 */
package cache

class Cache<K, V> {
    private val map = LinkedHashMap<K, V>()

    fun get(key: K): V? = map[key]

    fun put(key: K, value: V) {
        map[key] = value
    }

    fun remove(key: K) = map.remove(key)

    fun clear() = map.clear()

    fun size() = map.size

    fun keys(): Set<K> = map.keys
}
