package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Payload;
import casa.dodwan.message.Message;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Time;
import casa.dodwan.util.TimerTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends cached documents again, each at its own period.
 */
public class PeriodicityManager
{
	private Cache cache_;
	private Sink<Message> sink_;
	private Map<String, TimerTask> tasks_ = new ConcurrentHashMap<String, TimerTask>();

	/**
	 * @param cache Where the documents are read
	 * @param sink Where they are sent
	 */
	public PeriodicityManager(Cache cache, Sink<Message> sink)
	{
		cache_ = cache;
		sink_ = sink;
	}

	/**
	 * Sends the document every period, from one period on.
	 */
	public void schedule(final String key, long period)
	{
		TimerTask task = new TimerTask()
		{
			protected void execute() throws Exception
			{
				Descriptor desc = cache_.getDescriptor(key);
				Payload payload = cache_.getPayload(key);
				if (desc == null || payload == null) return;
				Logger.log("cache", "periodic " + key);
				sink_.write(new Message(desc, payload.getBytes()));
			}
		};
		cancel(key);
		tasks_.put(key, task);
		Time.timer().schedule(task, period, period);
	}

	public void cancel(String key)
	{
		TimerTask task = tasks_.remove(key);
		if (task != null) task.cancel();
	}

	public void clear()
	{
		for (String key : tasks_.keySet())
		{
			cancel(key);
		}
	}
}
