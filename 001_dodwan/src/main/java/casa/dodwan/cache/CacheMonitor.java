package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Time;
import casa.dodwan.util.Verbosity;

/**
 * This class monitors a cache. It listens to everything that happens and does nothing else.
 */
public class CacheMonitor implements CacheListener
{
	/**
	 * Number of times that a document has been put into the cache
	 */
	private int nbAdd_ = 0;
	
	/**
	 * The name of the cache monitored
	 */
	private String name_;
	
	/**
	 * Number of cancel events observed
	 */
	private int nbCancel_ = 0;
	
	/**
	 * Number of catalogs observed
	 */
	private int nbCatalog_ = 0;

	/**
	 * Number of times that a document has been removed
	 */
	private int nbRemove_ = 0;

	/**
	 * Number of times that a document has been updated
	 */
	private int nbUpdate_ = 0;
	
	/**
	 * Sum of the sizes of the catalogs observed
	 */
	private int catalogSize_ = 0;
	
	/**
	 * Creates a new monitor
	 */
	public CacheMonitor(String name)
	{
		name_ = name;
	}
	
	/**
	 * Does nothing except counting
	 */
	public void add(Descriptor desc)
	{
		// Also counts documents primed through Cache.load, since that notifies listeners with add.
		nbAdd_++;
		if(verbosity.isEnabled()) System.out.println(prefix() + "CacheMonitor.add(" + desc.getKey() + ")");
	}

	/**
	 * Does nothing except counting
	 */

	public void cancel(String key)
	{
		nbCancel_++;
		if(verbosity.isEnabled()) System.out.println(prefix() + "CacheMonitor.cancel(" + key + ")");
	}
	
	public void catalog(int size)
	{
		// Sizes are summed as an int; nbCatalog_ and catalogSize_ together give the average
		// catalog size.
		nbCatalog_++;
		catalogSize_ += size;
		if(verbosity.isEnabled()) System.out.println(prefix() + "CacheMonitor.catalog(" + size + ")");
	}

	/**
	 * Gives access to the size of the catalog send
	 * 
	 * @return The sum of the sizes
	 */
	public int catalogSize()
	{
		return catalogSize_;
	}
	
	/**
	 * Gives access to the number of added documents
	 * 
	 * @return The number of added documents
	 */
	public int nbAdd()
	{
		return nbAdd_;
	}
	
	/**
	 * Gives access to the cache history
	 * 
	 * @return The number of documents that are simultaneously in the cache
	 */
	public int nbCached()
	{
		// Cancels are not subtracted because a cancelled document keeps its descriptor in the
		// cache; only removals take it out. Example: 5 adds, 2 removes, 1 cancel gives 3.
		return nbAdd_ - nbRemove_;
	}
	
	/**
	 * Gives access to the cancel history
	 * 
	 * @return The number of cancel events observed
	 */
	public int nbCancel()
	{
		return nbCancel_;
	}
	
	/**
	 * Gives access to the removal history
	 * 
	 * @return The number of documents that have been removed
	 */
	public int nbRemove()
	{
		return nbRemove_;
	}
	
	/**
	 * Gives access to the update history
	 * 
	 * @return The number of time that an annotation has been updated
	 */
	public int nbUpdate()
	{
		return nbUpdate_;
	}
	
	/**
	 * The line prefix, adding the time and the service name.
	 * 
	 * @return A new string prefix common to all debug lines
	 */
	private String prefix()
	{
		// Example output: "1700@node: " for time 1700 and name "node".
		return "" + Time.currentTimeMillis() + "@" + name_ + ": ";
	}
	
	/**
	 * Does nothing except counting
	 */
	public void remove(String key)
	{
		nbRemove_++;
		if(verbosity.isEnabled()) System.out.println(prefix() + "CacheMonitor.remove(" + key + ")");
	}
	
	/**
	 * Does nothing except counting
	 */
	public void update(Descriptor desc)
	{
		nbUpdate_++;
		if(verbosity.isEnabled()) System.out.println(prefix() + "CacheMonitor.update(" + desc.getKey() + ")");
	}
	
	/**
	 * Verbosity
	 */
	public Verbosity verbosity = new Verbosity();
}
