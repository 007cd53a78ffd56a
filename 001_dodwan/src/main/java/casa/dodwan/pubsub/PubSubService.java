package casa.dodwan.pubsub;

import casa.dodwan.cache.CacheService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Payload;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageReceiver;
import casa.dodwan.message.MessageSAR;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Service;
import casa.dodwan.util.Sink;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The publish/subscribe service. Published messages are fragmented, kept in the local cache and
 * pushed to the neighbours; the fragments that arrive are reassembled for each matching
 * subscription.
 */
public class PubSubService extends Service implements Sink<Message>
{
	private CacheService cacheService_;
	private Map<String, MessageReceiver> receivers_ = new ConcurrentHashMap<String, MessageReceiver>();
	private Console console_ = null;

	/**
	 * @param cacheService The cache service where published fragments are kept
	 */
	public PubSubService(CacheService cacheService)
	{
		cacheService_ = cacheService;
	}

	/**
	 * Adds a subscription; a key already registered takes the new pattern and processor. The
	 * pattern joins the cache's profile, so that neighbours bring the matching documents, and the
	 * matching documents already cached are handed to the subscription.
	 * 
	 * @param key An identifier of the subscription
	 * @param pattern The pattern that messages must match
	 * @param processor What receives the reassembled messages
	 */
	public void addSubscription(String key, Descriptor pattern, Processor<Message> processor)
	{
		if (verbosity.isEnabled()) System.out.println("PubSubService.addSubscription(" + key + ", " + pattern + ")");
		try
		{
			MessageReceiver receiver = new MessageReceiver(pattern, processor, null);
			receivers_.put(key, receiver);
			cacheService_.addToProfile(pattern);
			for (String docKey : cacheService_.cache.getKeys(pattern))
			{
				Descriptor desc = cacheService_.cache.getDescriptor(docKey);
				Payload payload = cacheService_.cache.getPayload(docKey);
				if (desc != null && payload != null) receiver.write(new Message(desc, payload.getBytes()));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void removeSubscription(String key)
	{
		if (verbosity.isEnabled()) System.out.println("PubSubService.removeSubscription(" + key + ")");
		receivers_.remove(key);
	}

	/**
	 * @return The keys of the subscriptions
	 */
	public Set<String> getKeys()
	{
		return receivers_.keySet();
	}

	/**
	 * Fragments the message. Each fragment is kept in the local cache, pushed at once to the
	 * neighbours and handed to this node's matching subscriptions.
	 */
	public void publish(Message message) throws Exception
	{
		if (verbosity.isEnabled()) System.out.println("PubSubService.publish()");
		if (isSuspended())
		{
			if (verbosity.isEnabled()) System.out.println("  This service is suspended. Aborting...");
			return;
		}
		int threshold = DodwanEnvironment.getInstance().fragmentation_threshold;
		MessageSAR.fragment(message, threshold, new Sink<Message>()
		{
			public void write(Message fragment) throws Exception
			{
				Logger.log("pubsub", "> fragment(id=" + fragment.getKey() + ")");
				fragment.getDescriptor().setAttribute("_push", "true");
				cacheService_.cache.add(fragment);
				PubSubService.this.write(fragment);
			}
		});
	}

	/**
	 * Hands a fragment to every matching subscription.
	 */
	public void write(Message message) throws Exception
	{
		if (verbosity.isEnabled()) System.out.println("PubSubService.write('" + message.getKey() + "')");
		if (isSuspended())
		{
			if (verbosity.isEnabled()) System.out.println("  This service is suspended. Aborting...");
			return;
		}
		for (MessageReceiver receiver : receivers_.values())
		{
			receiver.write(message);
		}
	}

	public void resume()
	{
		if (verbosity.isEnabled()) System.out.println("PubSubService.resume()");
		if (isEnabled()) super.resume();
		else if (verbosity.isEnabled()) System.out.println("  Failure: this service is disabled");
	}

	public void suspend()
	{
		if (verbosity.isEnabled()) System.out.println("PubSubService.suspend()");
		if (isEnabled()) super.suspend();
		else if (verbosity.isEnabled()) System.out.println("  Failure: this service is disabled");
	}

	/**
	 * @param level 0 disables the verbosity, any other level enables it
	 */
	public void setVerbosity(int level)
	{
		if (level == 0) verbosity.disable();
		else verbosity.enable();
		System.out.println("PubSubService.setVerbosity(" + level + ")");
	}

	public Console console()
	{
		if (console_ == null) console_ = new PubSubServiceConsole(this);
		return console_;
	}

	public String toString()
	{
		return "PubSubService\n isEnabled: " + isEnabled() + "\n isSuspended: " + isSuspended() + "\n subscriptions: " + receivers_.keySet();
	}
}
