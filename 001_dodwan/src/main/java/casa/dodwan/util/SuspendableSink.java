package casa.dodwan.util;

/**
 * Passes writes on only while it is enabled and not suspended; other writes are dropped.
 */
public class SuspendableSink<T> extends Suspendable implements Sink<T>
{
	private Sink<T> sink_;
	public Verbosity verbosity = new Verbosity();

	/**
	 * @param sink Where writes are passed on
	 * @param suspended Whether it starts suspended
	 */
	public SuspendableSink(Sink<T> sink, boolean suspended)
	{
		sink_ = sink;
		isSuspended_ = suspended;
	}

	public void write(T element) throws Exception
	{
		if (isEnabled() && !isSuspended())
		{
			sink_.write(element);
		}
		else if (verbosity.isEnabled())
		{
			System.out.println("SuspendableSink.write(): dropped (enabled=" + isEnabled() + ", suspended=" + isSuspended() + ")");
		}
	}
}
