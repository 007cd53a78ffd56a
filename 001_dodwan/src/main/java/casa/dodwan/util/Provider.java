package casa.dodwan.util;

/**
 * Reads a socket for ever and writes what it reads to a sink, while enabled and not suspended.
 */
public class Provider<T> extends Suspendable implements Runnable
{
	private Socket<T> socket_;
	private volatile Sink<T> sink_;
	public Verbosity verbosity = new Verbosity();

	public Provider(Socket<T> socket, Sink<T> sink)
	{
		socket_ = socket;
		sink_ = sink;
	}

	public void setSink(Sink<T> sink)
	{
		sink_ = sink;
	}

	public void run()
	{
		while (true)
		{
			try
			{
				T element = socket_.read();
				if (verbosity.isEnabled()) System.out.println("Provider.run(): read " + element);
				if (isEnabled() && !isSuspended()) sink_.write(element);
			}
			catch (Exception e)
			{
				System.out.println("Provider.run(): " + e);
			}
		}
	}
}
