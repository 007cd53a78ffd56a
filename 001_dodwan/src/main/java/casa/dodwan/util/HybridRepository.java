package casa.dodwan.util;

import java.io.File;

/**
 * A repository kept in memory and written to a directory, one file per key.
 */
public class HybridRepository<K, V> extends MemoryBasedRepository<K, V>
{
	private FileBasedRepository<V> files_;

	public HybridRepository(File dir, Bufferizer<V> bufferizer)
	{
		files_ = new FileBasedRepository<V>(dir, bufferizer);
	}

	/**
	 * Puts a value that its file already holds in memory only.
	 */
	public void load(K key, V value)
	{
		super.put(key, value);
	}

	public void put(K key, V value)
	{
		super.put(key, value);
		files_.put(key.toString(), value);
	}

	public void delete(K key)
	{
		super.delete(key);
		files_.delete(key.toString());
	}
}
