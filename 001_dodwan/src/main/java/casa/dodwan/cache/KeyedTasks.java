package casa.dodwan.cache;

import casa.dodwan.util.TimerTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timer tasks kept under the keys of the documents they act on, one a document.
 */
class KeyedTasks
{
	private Map<String, TimerTask> tasks_ = new ConcurrentHashMap<String, TimerTask>();

	/**
	 * Keeps the task as the document's own, in place of the one it had.
	 * 
	 * @return The task
	 */
	protected TimerTask keep(String key, TimerTask task)
	{
		cancel(key);
		tasks_.put(key, task);
		return task;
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
