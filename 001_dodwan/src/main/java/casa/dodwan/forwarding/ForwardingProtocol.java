package casa.dodwan.forwarding;

/**
 * A forwarding protocol, set between the transmission service and its socket: what comes from the
 * network goes through inputSink to receive, what goes to the network through outputSink to send.
 */
public abstract class ForwardingProtocol<E>
{
	public SinkRelay<E> inputSink;
	public SinkRelay<E> outputSink;

	public ForwardingProtocol()
	{
		inputSink = new SinkRelay<E>(this)
		{
			public void write(E msg)
			{
				protocol_.receive(msg);
			}
		};
		outputSink = new SinkRelay<E>(this)
		{
			public void write(E msg)
			{
				protocol_.send(msg);
			}
		};
	}

	/**
	 * Sends on again, when this host is a relay, a message received.
	 */
	public abstract void forward(E message);

	/**
	 * Handles a message from the network and hands it on to inputSink's sink.
	 */
	public abstract void receive(E message);

	/**
	 * Handles a message for the network and hands it on to outputSink's sink.
	 */
	public abstract void send(E message);
}
