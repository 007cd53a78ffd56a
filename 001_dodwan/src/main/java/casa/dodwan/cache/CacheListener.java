package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;

/**
 * Told about what happens in a cache.
 */
public interface CacheListener
{
	void add(Descriptor desc);

	void cancel(String key);

	void remove(String key);

	void update(Descriptor desc);
}
