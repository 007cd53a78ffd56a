package casa.dodwan.util;

/**
 * The node's clock and its shared timer.
 */
public class Time
{
	private static Timer timer_ = null;

	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	/**
	 * @return The one timer shared by the node, whose thread never keeps the JVM alive
	 */
	synchronized
	public static Timer timer()
	{
		if (timer_ == null) timer_ = new Timer();
		return timer_;
	}
}
