package casa.dodwan.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes each element to every sink, in the order the sinks were added. A sink that fails does not
 * keep the element from the others.
 */
public class Dispatcher<T> implements Sink<T>
{
	private List<Sink<T>> sinks_ = new CopyOnWriteArrayList<Sink<T>>();
	public Verbosity verbosity = new Verbosity();

	public void addSink(Sink<T> sink)
	{
		sinks_.add(sink);
	}

	public void write(T element) throws Exception
	{
		if (verbosity.isEnabled()) System.out.println("Dispatcher.write(" + element + ") to " + sinks_.size() + " sinks");
		for (Sink<T> sink : sinks_)
		{
			try
			{
				sink.write(element);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
