package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Payload;
import casa.dodwan.message.Message;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Time;
import casa.dodwan.util.TimerTask;


/**
 * Sends cached documents again, each at its own period.
 */
public class PeriodicityManager extends KeyedTasks
{
	private Cache cache_;
	private Sink<Message> sink_;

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
		Time.timer().schedule(keep(key, task), period, period);
	}
}
