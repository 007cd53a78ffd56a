package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;

import java.util.Date;

/**
 * An archiver that keeps the cached payloads within the cache capacity, when it is above 0: the
 * oldest documents go to make room, and a payload larger than the capacity is not kept.
 */
public class SmartMessageArchiver extends MessageArchiver
{
	public SmartMessageArchiver(Cache c)
	{
		super(c);
	}

	@Override
	public void write(Message doc) throws Exception
	{
		int capacity = DodwanEnvironment.getInstance().cache_capacity;
		int size = doc.getPayload() == null ? 0 : doc.getPayload().length;
		if (capacity > 0 && !cache_.contains(doc.getKey()))
		{
			if (size > capacity)
			{
				if (verbosity.isEnabled()) System.out.println("SmartMessageArchiver: payload larger than the cache capacity");
				return;
			}
			while (cache_.getPayloadsSize() + size > capacity && removeOldest()) ;
		}
		super.write(doc);
	}

	/**
	 * Removes the oldest cached document that holds a payload.
	 * 
	 * @return Whether one was removed
	 */
	private boolean removeOldest() throws Exception
	{
		String oldest = null;
		long oldestDate = Long.MAX_VALUE;
		for (String key : cache_.getKeys())
		{
			Descriptor desc = cache_.getDescriptor(key);
			if (desc == null || cache_.getPayloadSize(key) == 0) continue;
			Date date = desc.getDate();
			long time = date == null ? 0 : date.getTime();
			if (oldest == null || time < oldestDate)
			{
				oldest = key;
				oldestDate = time;
			}
		}
		if (oldest == null) return false;
		if (verbosity.isEnabled()) System.out.println("SmartMessageArchiver: removing " + oldest);
		cache_.remove(oldest);
		return true;
	}
}
