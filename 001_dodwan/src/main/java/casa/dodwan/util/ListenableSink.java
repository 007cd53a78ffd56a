package casa.dodwan.util;

/**
 * Passes writes on to a sink that can be replaced.
 */
public class ListenableSink<T> implements Sink<T>
{
	private volatile Sink<T> sink_;

	public ListenableSink(Sink<T> sink)
	{
		sink_ = sink;
	}

	public void setSink(Sink<T> sink)
	{
		sink_ = sink;
	}

	public void write(T element) throws Exception
	{
		sink_.write(element);
	}
}
