package casa.dodwan.util;

import java.util.Collection;

/**
 * Values stored under keys.
 */
public interface Repository<K, V>
{
	void put(K key, V value);

	/**
	 * @return The value, or null when there is none
	 */
	V get(K key);

	boolean contains(K key);

	void delete(K key);

	Collection<V> getElements();

	Collection<K> getKeys();

	int size();
}
