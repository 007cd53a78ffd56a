package casa.dodwan.util;

/**
 * A timer task that runs a Runnable.
 */
public class TaskTrigger extends TimerTask
{
	private Runnable runnable_;

	public TaskTrigger(Runnable runnable)
	{
		runnable_ = runnable;
	}

	protected void execute()
	{
		runnable_.run();
	}
}
