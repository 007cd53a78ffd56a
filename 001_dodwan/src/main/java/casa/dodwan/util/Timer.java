package casa.dodwan.util;

/**
 * Runs timer tasks once or periodically, from a daemon thread.
 */
public class Timer extends java.util.Timer
{
	public Timer()
	{
		super("DodwanTimer", true);
	}
}
