package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.HybridRepository;
import casa.dodwan.util.Listenable;
import casa.dodwan.util.Logger;
import casa.dodwan.util.MemoryBasedRepository;
import casa.dodwan.util.Repository;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Verbosity;

import java.io.File;
import java.util.Collection;

/**
 * This class implements an abstract annotated document cache.
 */
public class Cache extends Listenable<CacheListener>
{
	/**
	 * The annotations: descriptors
	 */
	protected Repository<String, Descriptor> descriptors_;

	/**
	 * The documents: raw bytes of payloads
	 */
	protected Repository<String, Payload> payloads_;

	/**
	 * Where pushed messages are re-offered.
	 */
	private Sink<Message> sink_ = null;

	/**
	 * The overall current payload size
	 */
	private int payloadsSize_ = 0;
	
	/**
	 * Scheduler
	 */
	protected MessageScheduler scheduler_;
	
	/**
	 * Verbosity
	 */
	public Verbosity verbosity = new Verbosity();

	/**
	 * Creates a new cache
	 * 
	 * @param path Where the catalog is made persistent (can be null)
	 * @param sink The document sink, for re-offering documents
	 * @throws Exception
	 */
	public Cache(File path, Sink<Message> sink) throws Exception
	{
		// A null path keeps both repositories in memory only, so nothing survives a restart and
		// CacheService.load has nothing to read.
		sink_ = sink;
		if (path == null)
		{
			descriptors_ = new MemoryBasedRepository<String, Descriptor>();
			payloads_ = new MemoryBasedRepository<String, Payload>();
		}
		else
		{
			// The "descriptors" and "payloads" subdirectory names must stay the same as in
			// CacheService.load and CacheService.flush, which read and delete files there
			// directly.
			descriptors_ = new HybridRepository<String, Descriptor>(
					new File(path, "descriptors"),
					new DescriptorZipBufferizer());
			payloads_ = new FileBasedRepository<Payload>(new File(
					path, "payloads"), new PayloadBufferizer());
		}

		// Builds the scheduler
		PeriodicityManager periodicityManager = new PeriodicityManager(this, sink);
		// The scheduler gets the same sink as this cache, so periodic re-emissions and pushed
		// messages leave through one output.
		PersistenceManager persistenceManager = new PersistenceManager(this);
		scheduler_ = new MessageScheduler(persistenceManager, periodicityManager);
	}
	
	/**
	 * Loads an annotation into the cache. This method is low-level and should
	 * be called by CacheService only to prime the cache
	 * 
	 * @param key The key
	 * @param desc The annotation
	 */
	public void load(String key, Descriptor desc)
	{
		try
		{
			// Used only when priming from files the hybrid repository itself persisted, so it goes
			// through that repository's load instead of put.
			if(descriptors_ instanceof HybridRepository)
				((HybridRepository<String, Descriptor>) descriptors_).load(key, desc);
			else
				descriptors_.put(key, desc);
			scheduler_.write(desc);
			// No payload is passed in here, so the size is read back from the payload repository;
			// a missing payload adds 0.
			payloadsSize_ += getPayloadSize(key);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Listeners are notified even when storing or scheduling failed above, since the exception
		// is only printed.
		for (CacheListener listener : getListeners())
		 {
			listener.add(desc);
		 }
	}

	/**
	 * Updates everything for a new annotation, then notifies listeners.
	 * 
	 * @param key The key
	 * @param desc The annotation
	 */
	public void put(String key, Descriptor desc)
	{
		// Not synchronized and not checking for duplicates: callers hold the lock and test
		// contains first. Calling it twice for one key counts the payload size twice.
		try
		{
			descriptors_.put(key, desc);
			scheduler_.write(desc);
			// Counts only a payload already stored under this key; store the payload before
			// calling put, or the size stays 0.
			payloadsSize_ += getPayloadSize(key);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		for (CacheListener listener : getListeners())
		 {
			listener.add(desc);
		 }
	}

	/**
	 * Adds an annotation to the cache
	 * 
	 * @param desc The annotation
	 */
	synchronized
	public void add(Descriptor desc)
	{
		String key = desc.getDocumentId();
		if(verbosity.isEnabled()) System.out.println("Cache.add(" + key + ")");
		// A duplicate returns before listeners are notified, so listeners see each document id at
		// most once per add.
		if(descriptors_.contains(key))
		{
			if(verbosity.isEnabled()) System.out.println("  Abort: this document is already in the cache");
			return;
		}
		Logger.log("cache", "add " + key);
		put(key, desc);
	}

	/**
	 * Adds a message to the cache
	 * 
	 * @param message The message to add
	 */
	synchronized
	public void add(Message message)
	{
		Descriptor desc = message.getDescriptor();
		String key = desc.getDocumentId();
		if(verbosity.isEnabled()) System.out.println("Cache.add(" + key + ")");
		if(descriptors_.contains(key))
		{
			if(verbosity.isEnabled()) System.out.println("  Abort: this document is already in the cache");
			return;
		}
		try
		{
			Logger.log("cache", "add " + key);
			descriptors_.put(key, desc);
			byte[] payload = message.getPayload();
			payloads_.put(key, new Payload(payload));
			scheduler_.write(desc);
			// Uses the in-memory length rather than getPayloadSize, so the count matches what was
			// written even before a file-based store reports it.
			payloadsSize_ += payload.length;
			// Pushed messages are re-offered once, with their "_push" mark removed.
			if(desc.getAttribute("_push") != null)
			{
				Logger.log("cache", "push id=" + key);
				// desc is the message's own descriptor, so the message written to the sink no
				// longer carries the mark; if it comes back here, contains(key) drops it.
				desc.removeAttribute("_push");
				try
				{
					sink_.write(message);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
		
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		for (CacheListener listener : getListeners())
		 {
			listener.add(desc);
		 }
	}

	/**
	 * Cancels the document identified by a descriptor.
	 * 
	 * @param descriptor The document descriptor
	 * @throws Exception
	 */
	synchronized
	public void cancel(Descriptor descriptor) throws Exception
	{
		cancel(descriptor.getKey());
	}
	
	/**
	 * Cancels the document identified by key
	 * 
	 * @param key The key
	 * @throws Exception
	 */
	synchronized
	public void cancel(String key) throws Exception
	{
		if(verbosity.isEnabled()) System.out.println("Cache.cancel(" + key + ")");
		Descriptor desc = descriptors_.get(key);
		if(desc == null) return;
		// A second cancel returns here, so the payload size is never subtracted twice.
		String status = desc.getAttribute("_cancelled");
		if(status != null && status.equals("true"))
		{
			// The message is already cancelled
			return;
		}
		Logger.log("cache", "cancel " + key);
		desc.setAttribute("_cancelled", "true");
		// Put again so a persisting repository records the "_cancelled" mark; the descriptor
		// stays, only the payload goes.
		descriptors_.put(key, desc);
		// Must run before the payload is deleted, since the size is read from the payload
		// repository.
		payloadsSize_ -= getPayloadSize(key);
		payloads_.delete(key);
		for (CacheListener listener : getListeners())
		 {
			listener.cancel(key);
		 }
	}

	/**
	 * Removes a document
	 * 
	 * @param key The key
	 * @throws Exception
	 */
	synchronized 
	public void remove(String key) throws Exception
	{
		if(verbosity.isEnabled()) System.out.println("Cache.remove((" + key + "()");
		if(!descriptors_.contains(key))
		{
			if(verbosity.isEnabled()) System.out.println("  Abort: this document is not in the cache");
			return;
		}
		Logger.log("cache", "remove " + key);
		scheduler_.cancel(key);
		descriptors_.delete(key);
		// Same order rule as in cancel: measure the payload, then delete it.
		payloadsSize_ -= getPayloadSize(key);
		payloads_.delete(key);
		for (CacheListener listener : getListeners())
		 {
			listener.remove(key);
		 }
	}
	
	/**
	 * This method enables the modification of a cached annotation, so that the scheduler can reschedule the associated message.
	 * It is wrapped by Cache.update(Message).
	 * 
	 * @param desc The modified descriptor
	 * @throws Exception
	 */
	public void update(Descriptor desc) throws Exception
	{
		String key = desc.getDocumentId();
		if(verbosity.isEnabled()) System.out.println("Cache.update('" + key + "')");
		if(!descriptors_.contains(key))
		{
			if(verbosity.isEnabled()) System.out.println("  Abort: this document is not in the cache");
			return;
		}
		Logger.log("cache", "update " + key);
		descriptors_.put(key, desc);
		// Cancel before write so the document has a single scheduled entry with the new
		// descriptor's timing.
		scheduler_.cancel(key);
		scheduler_.write(desc);
		for (CacheListener listener : getListeners())
		 {
			listener.update(desc);
		 }
	}

	/**
	 * Updates an annotation in the cache.
	 * 
	 * @param message The message
	 * @throws Exception
	 */
	synchronized
	public void update(Message message) throws Exception
	{
		update(message.getDescriptor());
	}
	
	// Queries
	// -------

	/**
	 * Tells whether we have the message identified by key
	 * 
	 * @param key The key
	 * @return Whether the descriptor is in
	 */
	synchronized
	public boolean contains(String key)
	{
		return descriptors_.contains(key);
	}

	/**
	 * Returns a descriptor
	 * 
	 * @param key The key
	 * @return The descriptor
	 */
	synchronized
	public Descriptor getDescriptor(String key)
	{
		return descriptors_.get(key);
	}

	/**
	 * How much space is occupied
	 * 
	 * @return The current total number of payload bytes
	 */
	synchronized
	public int getPayloadsSize()
	{
		return payloadsSize_;
	}
	
	/**
	 * The size of the payload associated to a descriptor
	 * 
	 * @param key The key
	 * @return The payload size
	 */
	synchronized
	public int getPayloadSize(String key)
	{
		int result = 0;
		if(payloads_ instanceof FileBasedRepository)
		{
			// The stored size is a long cast to int, so payloads of 2 GiB or more would wrap;
			// payloadsSize_ is an int as well.
			result = (int) ((FileBasedRepository<Payload>) payloads_).getSize(key);
		}
		else
		{
			Payload payload = payloads_.get(key);
			// Returns 0 when no payload is stored under the key, which keeps add and subtract
			// balanced after a payload was deleted.
			if(payload != null) result = payload.getBytes().length;
		}
		return result;
	}

	/**
	 * Returns a payload
	 * 
	 * @param key The key
	 * @return The payload (may be null)
	 */
	synchronized
	public Payload getPayload(String key)
	{
		return payloads_.get(key);
	}

	/**
	 * Returns a collection of descriptors, that must not be altered
	 * 
	 * @return The collection of descriptors
	 */
	public Collection<Descriptor> getDescriptors()
	{
		// Not synchronized, unlike the other queries; the returned collection belongs to the
		// repository.
		return descriptors_.getElements();
	}

	/**
	 * Returns a collection of all keys
	 * 
	 * @return The collection of all keys
	 */
	synchronized
	public Collection<String> getKeys()
	{
		return descriptors_.getKeys();
	}

	/**
	 * Returns a collection of all matching keys
	 * 
	 * @param pattern The pattern
	 * @return The collection of all matching keys
	 */
	synchronized
	public Collection<String> getKeys(Descriptor pattern)
	{
		return pattern.getMatchingKeys(descriptors_.getElements());
	}

	/**
	 * How many documents are cached
	 * 
	 * @return The number of cached documents
	 */
	synchronized
	public int getNbElements()
	{
		return descriptors_.size();
	}
}
