package casa.dodwan.util;

/**
 * A timer task that writes an element to a sink.
 */
public class SendTask<T> extends TimerTask
{
	private Sink<T> sink_;
	private T element_;

	public SendTask(Sink<T> sink, T element)
	{
		sink_ = sink;
		element_ = element;
	}

	protected void execute() throws Exception
	{
		sink_.write(element_);
	}
}
