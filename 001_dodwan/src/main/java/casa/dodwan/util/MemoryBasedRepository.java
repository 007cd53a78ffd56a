package casa.dodwan.util;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A repository kept in memory. Its collections may be iterated while others change it.
 */
public class MemoryBasedRepository<K, V> implements Repository<K, V>
{
	protected Map<K, V> map_ = new ConcurrentHashMap<K, V>();

	public void put(K key, V value)
	{
		map_.put(key, value);
	}

	public V get(K key)
	{
		return map_.get(key);
	}

	public boolean contains(K key)
	{
		return map_.containsKey(key);
	}

	public void delete(K key)
	{
		map_.remove(key);
	}

	public Collection<V> getElements()
	{
		return map_.values();
	}

	public Collection<K> getKeys()
	{
		return map_.keySet();
	}

	public int size()
	{
		return map_.size();
	}
}
