package casa.dodwan.util;

import java.util.Collection;

/**
 * Writes the elements of a collection to a sink, delay milliseconds apart.
 */
public class StreamedSink<T>
{
	private Sink<T> sink_;
	private long delay_;

	public StreamedSink(Sink<T> sink, long delayMs)
	{
		sink_ = sink;
		delay_ = delayMs;
	}

	public void setDelay(long delayMs)
	{
		delay_ = delayMs;
	}

	/**
	 * The first element is written at once, the others later from the shared timer.
	 */
	public void write(Collection<T> elements) throws Exception
	{
		long delay = 0;
		for (T element : elements)
		{
			if (delay == 0) sink_.write(element);
			else Time.timer().schedule(new SendTask<T>(sink_, element), delay);
			delay += delay_;
		}
	}
}
