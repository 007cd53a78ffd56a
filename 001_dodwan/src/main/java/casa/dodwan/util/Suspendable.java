package casa.dodwan.util;

/**
 * Something that can be enabled or disabled, and suspended or resumed. It starts disabled and not
 * suspended.
 */
public class Suspendable
{
	protected volatile boolean isSuspended_ = false;
	protected volatile boolean isEnabled_ = false;

	public void suspend()
	{
		isSuspended_ = true;
	}

	public void resume()
	{
		isSuspended_ = false;
	}

	public boolean isSuspended()
	{
		return isSuspended_;
	}

	public void enable()
	{
		isEnabled_ = true;
	}

	public void disable()
	{
		isEnabled_ = false;
	}

	public boolean isEnabled()
	{
		return isEnabled_;
	}
}
