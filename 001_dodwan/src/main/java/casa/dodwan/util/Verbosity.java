package casa.dodwan.util;

/**
 * A switch for debug output, off at first.
 */
public class Verbosity
{
	private volatile boolean enabled_ = false;

	public boolean isEnabled()
	{
		return enabled_;
	}

	public void enable()
	{
		enabled_ = true;
	}

	public void disable()
	{
		enabled_ = false;
	}

	public void toggle()
	{
		enabled_ = !enabled_;
	}
}
