package casa.dodwan.util;

/**
 * A task for a Timer. A task that fails is reported, and the timer goes on.
 */
public abstract class TimerTask extends java.util.TimerTask
{
	public final void run()
	{
		try
		{
			execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * What the task does each time it runs.
	 */
	protected abstract void execute() throws Exception;
}
