package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Sink;
import casa.dodwan.util.StreamedSink;
import casa.dodwan.util.Suspendable;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.TaskTrigger;
import casa.dodwan.util.Time;
import casa.dodwan.util.Timer;
import casa.dodwan.util.TimerTask;
import casa.dodwan.util.Verbosity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Periodically advertises the cache contents and answers announce requests.
 */

public class CacheAdvertiser extends Suspendable implements Runnable, Sink<Message>
{
	/**
	 * Only one timer task exists at a time; schedule cancels the previous one before creating
	 * another.
	 */
	private TimerTask task_ = null;
	private Sink<Message> sink_ = null;
	private StreamedSink<Message> streamedSink_ = null;
	private AnnounceProvider provider_ = null;
	private Timer timer_ = Time.timer();
	public Verbosity verbosity = new Verbosity();
	
	/**
	 * Keeps the list of sent key since a last announce for filtering duplicates.
	 */
	private Set<String> requested_ = new HashSet<String>(); 
	
	/**
	 * Creates a new advertiser.
	 * 
	 * @param provider The provider that will provide the list of cached keys
	 * @param sink Where the advertises will be sent
	 */
	
	public CacheAdvertiser(AnnounceProvider provider, Sink<Message> sink)
	{
		provider_ = provider;
		sink_ = sink;
		// streamedSink is needed to take into account the inter message delay.
		streamedSink_ = new StreamedSink<Message>(sink, 0L);
	}
	
	/**
	 * Sends the announces immediately, then schedules periodic runs.
	 */
	public void proceed()
	{
		if(verbosity.isEnabled()) System.out.println("CacheAdvertiser.proceed()");
		// We run it immediately.
		run();
		// Then we schedule a periodic run.
		long period = DodwanEnvironment.getInstance().announce_period * 1000L;
		// First periodic run is one period after the immediate run, not at once.
		if(period != 0) schedule(period, period);
	}
	
	/**
	 * Fetches the announces and sends them.
	 */

	@Override
	public void run()
	{
		if(verbosity.isEnabled()) System.out.println("CacheAdvertiser.run()");
		try
		{
			Collection<Message> announce = provider_.getAnnounces();
			// Cleared even when the announce is empty, so pending requests can be answered again.
			requested_.clear();
			if(announce.isEmpty())
			{
				System.out.println("CacheAdvertiser.run(): AnnounceProvider returned null");
			}
			else
			{
				// Rate limiting the collection.
				streamedSink_.setDelay(DodwanEnvironment.getInstance().inter_message_delay);
				streamedSink_.write(announce);

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Schedules a task
	 * 
	 * @param delay The delay at which the first launch occurs
	 * @param period The period between two launches
	 */
	private void schedule(long delay, long period)
	{
		if(verbosity.isEnabled()) System.out.println("CacheAdvertiser.schedule(" + delay + ", " + period + ")");
		if (task_ != null)
		{
			task_.cancel();
		}
		task_ = new TaskTrigger(this);
		timer_.schedule(task_, delay, period);
	}

	/**
	 * Sends a short announce marked as suspending, then stops the periodic task
	 */
	public void suspend()
	{
		if (verbosity.isEnabled()) System.out.println("CacheAdvertiser.suspend()");
		if (isSuspended_)
		{
			if (verbosity.isEnabled()) System.out.println("  Abort: already suspended...");
			return;
		}
		// The short announce is sent before the advertiser is marked suspended and its task
		// stopped; a send failure is ignored so suspension always proceeds.
		Message announce = provider_.getShortAnnounce();
		announce.getDescriptor().setAttribute("_suspending", "true");
		
		try
		{
			sink_.write(announce);
		}
		catch (Exception e)
		{
		}
		announce.getDescriptor().removeAttribute("_suspending");
		super.suspend();
		if (task_ != null)
		{
			task_.cancel();
			task_ = null;
		}
	}

	/**
	 * Restarts the scheduler
	 */
	public void resume()
	{
		if(verbosity.isEnabled()) System.out.println("CacheAdvertiser.resume()");
		long period = DodwanEnvironment.getInstance().announce_period * 1000L;
		// Returns before super.resume, so with a zero period the advertiser stays suspended.
		if(period == 0)
		{
			if(verbosity.isEnabled()) System.out.println(" Cannot resume for period is 0");
			return;
		}
		super.resume();
		proceed();
	}
	
	/**
	 * This method processes the announce requests
	 */
	private void processRequest(String source, String aids)
	{
		Collection<Message> msgs = new HashSet<Message>();
		String[] list = aids.split(",");
		for(String key : list)
		{
			// Keys that getAnnounce has no message for are not recorded, so a later request for
			// them is tried again.
			if(requested_.contains(key) == false)
			{
				Message msg = provider_.getAnnounce(key);
				if(msg != null)
				{
					msgs.add(msg);
					requested_.add(key);
					Logger.log("announce", "> key=" + key + " (dup)");
				}
			}
			else
			{
				Logger.log("announce", ">X key=" + key);
			}
		}
		try
		{
			streamedSink_.setDelay(DodwanEnvironment.getInstance().inter_message_delay);
			streamedSink_.write(msgs);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Parse a message to trigger the message retrieval
	 * 
	 * @param msg the request message
	 */
	@Override
	public void write(Message msg)
	{
		Descriptor desc = msg.getDescriptor();
		String key = desc.getKey();
		if(verbosity.isEnabled()) System.out.println("CacheAdvertiser.write('" + key + "')");
		String serviceType = desc.getServiceType();
		// Only cache requests addressed to this host are handled; everything else the dispatcher
		// offers is ignored here.
		if(serviceType == null || serviceType.equals("service/cache/request") == false)
       	{
			if(verbosity.isEnabled()) System.out.println(" Abort: this is not an announce request");
			return;
       	}

		// A request has been received.
		String source = desc.getSource();
		String destination = desc.getDestination();
		if(destination != null && destination.equals(SystemEnvironment.host))
		{
			// It's for me
			String aids = desc.getAttribute("_aids");
			Logger.log("announce", "< request src=" + source + ",aids=[" + aids + "]");
			processRequest(source, aids);
		}
		else
		{
			if(verbosity.isEnabled()) System.out.println(" Abort: not processing request addressed to somebody else");
			return;
		}
	}
}
