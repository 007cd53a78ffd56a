/*
 * Accepts TCP clients on a port and runs the single shared Console's loop on each connection's
 * streams, in a daemon thread. A persistent server keeps accepting clients. A non-persistent one
 * serves its first client to the end, then closes the listening socket. Concurrent clients share
 * one Console instance.
 */
package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;

/**
 * Serves a console to TCP clients, each in its own thread.
 */
public class ConsoleServer extends Thread
{
	private ServerSocket server_;
	private Console console_;
	private boolean persistent_;

	/**
	 * @param persistent Whether it keeps accepting clients after the first one leaves
	 */
	public ConsoleServer(int port, Console console, boolean persistent) throws Exception
	{
		super("ConsoleServer");
		server_ = new ServerSocket(port);
		console_ = console;
		persistent_ = persistent;
	}

	public void run()
	{
		try
		{
			do
			{
				java.net.Socket client = server_.accept();
				Thread thread = new Thread(() -> serve(client), "ConsoleClient");
				// Daemon, so connected clients never keep the JVM alive.
				thread.setDaemon(true);
				thread.start();
				// A non-persistent server waits for its only client before leaving the loop and
				// closing.
				if (!persistent_) thread.join();
			}
			while (persistent_);
			server_.close();
		}
		catch (Exception e)
		{
			System.out.println("ConsoleServer: " + e);
		}
	}

	private void serve(java.net.Socket client)
	{
		// The socket closes when the console loop ends, at end of input or on an allowed "quit".
		try (java.net.Socket socket = client)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Autoflush sends each line to the client at once; the prompt itself is flushed by the
			// console.
			PrintStream out = new PrintStream(socket.getOutputStream(), true);
			console_.loop(in, out);
		}
		catch (Exception e)
		{
			System.out.println("ConsoleServer: " + e);
		}
	}
}
