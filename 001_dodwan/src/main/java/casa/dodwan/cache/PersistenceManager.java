package casa.dodwan.cache;

import casa.dodwan.util.Time;
import casa.dodwan.util.TimerTask;

import java.util.Date;

/**
 * Removes cached documents from the cache at the end of their lives.
 */
public class PersistenceManager extends KeyedTasks
{
	private Cache cache_;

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
		Time.timer().schedule(keep(key, task), Math.max(0, delay));
	}

	/**
	 * Removes the document at the deadline.
	 */
	public void schedule(String key, Date deadline)
	{
		schedule(key, deadline.getTime() - Time.currentTimeMillis());
	}
}
