package casa.dodwan;

import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.InetSocket;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: loopback sockets on ports picked here, and waiting for a condition.
 */
public class Loopback
{
	public static int freePort() throws Exception
	{
		try (DatagramSocket socket = new DatagramSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	public static InetSocket<Message> socket(int localPort, int remotePort) throws Exception
	{
		return new InetSocket<Message>(new InetSocketAddress("127.0.0.1", localPort),
				new InetSocketAddress("127.0.0.1", remotePort), new MessageBufferizer());
	}

	/**
	 * A socket that sends to itself.
	 */
	public static InetSocket<Message> socket() throws Exception
	{
		int port = freePort();
		return socket(port, port);
	}

	/**
	 * @return Whether the condition held within the timeout
	 */
	public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
		return true;
	}
}
