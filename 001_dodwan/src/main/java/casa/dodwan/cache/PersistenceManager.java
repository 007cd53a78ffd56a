package casa.dodwan.cache;

import casa.dodwan.util.Time;
import casa.dodwan.util.TimerTask;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Removes cached documents from the cache at the end of their lives.
 */
public class PersistenceManager
{
	private Cache cache_;
	private Map<String, TimerTask> tasks_ = new ConcurrentHashMap<String, TimerTask>();

	public PersistenceManager(Cache cache)
	{
		cache_ = cache;
	}

	/**
	 * Removes the document in delay milliseconds.
	 */
	public void schedule(final String key, long delay)
	{
		TimerTask task = new TimerTask()
		{
			protected void execute() throws Exception
			{
				cache_.remove(key);
			}
		};
		cancel(key);
		tasks_.put(key, task);
		Time.timer().schedule(task, Math.max(0, delay));
	}

	/**
	 * Removes the document at the deadline.
	 */
	public void schedule(String key, Date deadline)
	{
		schedule(key, deadline.getTime() - Time.currentTimeMillis());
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
