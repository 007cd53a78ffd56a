package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorSelector;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageFilter;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Console;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Service;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Time;

import java.io.File;
import java.util.Date;

/**
 * This service provides everything necessary to implement a cache service.
 */

public class CacheService extends Service implements Sink<Message>
{
	/**
	 * The cache advertiser issues regularly advertisements (cache contents) and reacts to requests.
	 */
	public CacheAdvertiser advertiser = null;

	/**
	 * The announce provider which is used for providing announces to other hosts after an advertisement.
	 */
	public AnnounceProvider announceProvider;

	/**
	 * The message archiver stores the incoming messages that passed the filters.
	 */
	public MessageArchiver archiver;

	/**
	 * The cache contains the data.
	 */
	public Cache cache;

	/**
	 * The console serves for managing the cache.
	 */
	private Console console_ = null;

	/**
	 * Incoming messages are dispatched to all components
	 */
	public Dispatcher<Message> dispatcher;

	/**
	 * The filter makes the difference between messages that are cached or not. It is completed by calling addToFilter or addToProfile.
	 */
	public MessageFilter filter;
	
	/**
	 * A second filter that discards non-cachable messages
	 */
	public MessageFilter cachableFilter;

	/**
	 * The environment contains things like the local cache profile and the list of the neighbours
	 */
	public Environment environment;

	/**
	 * The provider is in charge of fetching and providing contents from the cache
	 */
	public MessageProvider provider;

	/**
	 * The receiver handles the announces received from other hosts.
	 */
	public AnnounceReceiver receiver;

	/**
	 * Transmission service to which this service is attached. It provides the output sink and the loop back sink.
	 */
	private TransmissionService transmissionService_;
	
	/**
	 * Filtering mode flag.
	 */
	private boolean filtering = false;

	/**
	 * Creates a cache service
	 * 
	 * @param tService The transmission service to which this service is attached
	 * @param path The directory where the catalog should be stored (can be null)
	 * @throws Exception
	 */
	public CacheService(TransmissionService tService, File path) throws Exception
	{
 		transmissionService_ = tService;
 		
 		// Create a dispatcher for sending messages to the components waiting for an input
 		dispatcher = new Dispatcher<Message>();

 		// Create a cache
 		cache = new Cache(path, transmissionService_.suspendableLocalOutputSink);
 		
 		// Then archiver
 		archiver = new SmartMessageArchiver(cache);
 		
 		// Then, we build the message filters in front of the archiver.
 		filter = new MessageFilter(archiver);
 		// Chain order: dispatcher, then the "_cachable" filter, then the profile filter, then the
 		// archiver, then the cache. A message without "_cachable"="true" never reaches the profile
 		// filter or the archiver.
 		cachableFilter = new MessageFilter(filter);
 		Descriptor cachablePattern = new Descriptor();
 		cachablePattern.setAttribute("_cachable", "true");
 		cachableFilter.addSelector(new DescriptorSelector(cachablePattern));
 		// Only cachable messages reach the profile filter
 		dispatcher.addSink(cachableFilter);
		// Next the provider is connected to the dispatcher for providing wanted contents.
		provider = new MessageProvider(transmissionService_, cache);
		// Every message goes to all four sinks in turn: the cachable filter, provider, receiver
		// and advertiser.
		dispatcher.addSink(provider);
		// Next, we create the local environment
		environment = new Environment();
		// Then the announce receiver
		receiver = new AnnounceReceiver(transmissionService_.loop, cache, environment);
		dispatcher.addSink(receiver);
		// Next, the announce provider
		announceProvider = new AnnounceProvider(cache, provider, receiver, environment);
		// Next, the advertiser needs the announceProvider
		advertiser = new CacheAdvertiser(announceProvider, transmissionService_.suspendableLocalOutputSink);
		dispatcher.addSink(advertiser);
	
		if(path != null)
		{
			// Loading
			Logger.log("cache", "loading from filesystem");
			// Restores the catalog without flushing, so only obsolete entries are deleted from
			// disk.
			load(path, false);
		}

		// Memory status
		int capacity = DodwanEnvironment.getInstance().cache_capacity;
		long used = cache.getPayloadsSize();
		int nbElts = cache.getNbElements();
		if(capacity > 0)
		{
			// capacity > 0 guards the divisions; used is a long so 100 * used does not overflow
			// int. Example: capacity 1000, used 250 gives 25%, free 750 (75%).
			long free = capacity - used;
			Logger.log("cache", "status: nb=" + nbElts + ",capacity=" + capacity + ",used=" + used + "(" + (100 * used / capacity) + "%),free=" + free + "(" + (100 * free / capacity) + "%)");
		}
		else
		{
			Logger.log("cache", "status: nb=" + nbElts + ",used=" + used);
		}
	}
	
 	/**
	 * Serves as an interface between service and the console
	 *
	 */
	public Console console()
	{
		if(console_ == null) console_ = new CacheServiceConsole(this);
		return console_;
	}
	
	/**
	 * Removes the documents whose keys follow the first element of the array
	 */
	public void delete(String[] keys) throws Exception
	{
		// Element 0 is skipped: {"x", "a", "b"} removes only "a" and "b". Unknown keys are ignored
		// by Cache.remove.
		for(int i=1; i<keys.length; i++)
		{
			cache.remove(keys[i]);
		}
	}
	
	/**
	 * This is a disabling method. Not only does it the super class, but it also disables the advertiser.
	 */
	public void disable()
	{
		if (verbosity.isEnabled()) System.out.println("CacheService.disable()");
		if (isEnabled())
		{
			super.disable();
			// The advertiser is disabled after the service; enable does the reverse order.
			advertiser.disable();
		}
		else
		{
			if (verbosity.isEnabled()) System.out.println("  Failure: this service is not enabled");
		}
	}
	
	/**
	 * This is an enabling method. Not only does it the super class, but it also enables the advertiser.
	 */
	public void enable()
	{
		if (verbosity.isEnabled()) System.out.println("CacheService.enable()");
		if (!isEnabled())
		{
			advertiser.enable();
			super.enable();
		}
		else
		{
			if (verbosity.isEnabled()) System.out.println("  Failure: this service is already enabled");
		}
	}

	/**
	 * Loads a previously saved catalog in this cache. Notice that waiting descriptors are rescheduled, which means that
	 * they should be written to the filesystem prior to closing.
	 * 
	 * @param path The path where contents are loaded from
	 * @param flush Whether the directory should be flushed just after loading
	 * @throws Exception
	 */
	public void load(File path, boolean flush) throws Exception
	{
		if(verbosity.isEnabled()) System.out.println("CacheService.load(" + path.getAbsoluteFile() + ")");
		File dir = new File(path, "descriptors");
		File[] files;
		// When "descriptors" is not a directory, that path is read as a single descriptor file.
		if(dir.isDirectory())
		{
			files = dir.listFiles();
		}
		else
		{
			files = new File[1];
			files[0] = dir;
		}
		Bufferizer<Descriptor> bufferizer = new DescriptorZipBufferizer();
		long now = Time.currentTimeMillis();
		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];
			if(verbosity.isEnabled()) System.out.println("Loading " + file.getAbsoluteFile());
			try
			{
				Descriptor desc = bufferizer.fromFile(file);
				String key = desc.getDocumentId();
				boolean obsolete = false;
				Date deadline = desc.getDeadline();
				if(deadline != null)
				{
					long lifetime = deadline.getTime() - now;
					// A deadline equal to now already counts as obsolete; a descriptor without a
					// deadline never does.
					obsolete = lifetime <= 0;
				}
				
				String status = desc.getAttribute("_cancelled");
				boolean cancelled = (status != null) && status.equals("true");
				// Cancelled documents are still loaded so their "_cancelled" mark is kept; only
				// obsolete ones and those already in the cache are left out.
				if(!obsolete && !cache.contains(key))
				{
					Logger.log("cache", "load " + key + (cancelled ? " (cancelled)" : ""));
					cache.load(key, desc);
				}
				else if(obsolete)
				{
					Logger.log("cache", "discard " + key + " (obsolete)");
					if(verbosity.isEnabled()) System.out.println("  Obsolete");
				}
				// Obsolete documents are always flushed; the others only if the flush flag is set.
				if(flush || obsolete)
				{
					if(verbosity.isEnabled()) System.out.println("  Flushing " + key);
					// Flushing deletes by document id, so it assumes each stored file is named
					// after its descriptor's document id.
					flush(path, key);
				}
			}
			catch(Exception e)
			{
				// A file that cannot be read or loaded is skipped, so one bad file does not stop
				// the loop.
				if(verbosity.isEnabled()) System.out.println("  Failure");
			}
		}
	}
	
	/**
	 * Flush the two repositories
	 */
	private void flush(File path, String key)
	{
		if(verbosity.isEnabled()) System.out.println("CacheService.flush(" + path.getAbsoluteFile() + ", " + key + ")");
		File file;
		// A loaded document is removed through the cache, which also updates the payload size and
		// notifies listeners. Obsolete ones were never loaded and take the direct-deletion path.
		if(cache.contains(key))
		{
			try
			{
				// The document is loaded: removing it from the cache also deletes its files.
				cache.remove(key);
			}
			catch(Exception e)
			{
			}
			return;
		}
		try
		{
			File dpath = new File(path, "descriptors");
			file = new File(dpath, key);
			// File.delete reports failure by returning false, so a missing file is ignored here.
			file.delete();
		}
		catch(Exception e)
		{
		}
		try
		{
			File ppath = new File(path, "payloads");
			file = new File(ppath, key);
			file.delete();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Adds a service pattern to the service filters (incoming messages without match are discarded). This method does not add it to the local profile
	 * 
	 * @param pattern The descriptor pattern that the user wants to subscribe to
	 */
	public void addToFilter(Descriptor pattern)
	{
		if(verbosity.isEnabled()) System.out.println("CacheService.addToFilter(" + pattern + ")");
		filter.addSelector(new DescriptorSelector(pattern));
	}

	/**
	 * Adds a service pattern to the local environment profile and to the service filters
	 * 
	 * @param pattern The descriptor pattern that the user wants to subscribe to
	 */
	public void addToProfile(Descriptor pattern)
	{
		if(verbosity.isEnabled()) System.out.println("CacheService.addToProfile(" + pattern + ")");
		environment.addToLocalProfile(pattern);
		addToFilter(pattern);
	}
	
	/**
	 * Sets the verbosity level of the service.
	 * 
	 * @param level 0 disables the verbosities, any other level enables them
	 */
	public void setVerbosity(int level)
	{
		// Level 0 turns off the service, cache, advertiser, archiver, provider, announce provider
		// and receiver. Any other level turns on the advertiser, archiver, provider, announce provider
		// and receiver.
		switch(level)
		{
		case 0:
			verbosity.disable();
			cache.verbosity.disable();
			advertiser.verbosity.disable();
			archiver.verbosity.disable();
			provider.verbosity.disable();
			announceProvider.verbosity.disable();
			receiver.verbosity.disable();
			break;
		default:
			advertiser.verbosity.enable();
			archiver.verbosity.enable();
			provider.verbosity.enable();
			announceProvider.verbosity.enable();
			receiver.verbosity.enable();
			break;
		}
		System.out.println("CacheService.setVerbosity(" + level + ")");
	}
	
	/**
	 * When resuming, it should notify the advertiser that we can resume emitting on the network.
	 */
	public void resume()
	{
		if (verbosity.isEnabled()) System.out.println("CacheService.resume()");
		if (isEnabled())
		{
			super.resume();
			advertiser.resume();
		}
		else
		{
			if (verbosity.isEnabled()) System.out.println("  Failure: this service is disabled");
		}
	}
	
	/**
	 * When suspending, it should notify the advertiser that we cannot send over the network anymore, and forget the neighbours.
	 */	
	public void suspend()
	{
		if (verbosity.isEnabled()) System.out.println("CacheService.suspend()");
		if (isEnabled())
		{
			// The advertiser sends its suspending announce after the service is suspended, then
			// neighbours are forgotten so they are rediscovered after resume.
			super.suspend();
			advertiser.suspend();
			environment.clearNeighbours();
		}
		else
		{
			if (verbosity.isEnabled()) System.out.println("  Failure: this service is disabled");
		}
	}
	
    /**
	 * Describes the state of this service.
	 */
    public String toString()
    {
		return "CacheService\n isEnabled:" + isEnabled() + "\n isSuspended: " + isSuspended();
    }
	
	/**
	 * Offers a message to the dispatcher.
	 * 
	 * @param msg The message to transmit.
	 */
	public void write(Message msg) throws Exception
	{
		if(verbosity.isEnabled())
		{
			String key = msg.getKey();
			System.out.println("CacheService.write('" + key + "')");
		}
		// Every incoming message goes to the dispatcher, even while the service is disabled or
		// suspended.
		dispatcher.write(msg);
	}
}
