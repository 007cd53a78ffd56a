/*
 * Drives whole JMS nodes end to end. Each test starts AdminToolsTCPConsole in a separate JVM
 * through Node and opens Client connections to its TCP console. It then types the commands a user
 * would and waits for the expected text. run checks one answer, while poll resends a command until
 * state that settles in the background shows up. Two-node tests swap local and remote ports so
 * that each node reaches the other.
 */
package casa.joms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import casa.dodwan.Loopback;
import casa.dodwan.Node;
import casa.dodwan.Output;

import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * JMS nodes started by AdminToolsTCPConsole.main, each in its own JVM and working directory, and
 * driven through their TCP consoles.
 */
public class AdminToolsTCPConsoleTest
{
	/**
	 * A client of a node's TCP console.
	 */
	static class Client implements AutoCloseable
	{
		final Socket socket;
		final PrintStream in;
		final Output out;

		Client(int port) throws Exception
		{
			// The node starts in its own JVM, so its console may not be listening yet. Connecting
			// is retried every 200 ms for up to 30 s, and the last failure is rethrown after that.
			long end = System.currentTimeMillis() + 30000;
			Socket s = null;
			while (s == null)
			{
				try
				{
					s = new Socket("127.0.0.1", port);
				}
				catch (Exception e)
				{
					if (System.currentTimeMillis() > end) throw e;
					Thread.sleep(200);
				}
			}
			socket = s;
			in = new PrintStream(socket.getOutputStream(), true);
			out = new Output(socket.getInputStream());
		}

		/**
		 * Runs a command and waits for the text to appear in what it prints.
		 */
		void run(String command, String expected) throws Exception
		{
			// Only text printed after this offset counts, so an answer left over from an earlier
			// command cannot satisfy the check. On timeout, the failure shows just this command's
			// output.
			int from = out.text().length();
			in.println(command);
			assertTrue(command + " gave " + out.text().substring(from), Loopback.await(() -> out.text().indexOf(expected, from) >= 0, 20000));
		}

		/**
		 * Runs a command again and again until it prints the text.
		 */
		void poll(String command, String expected) throws Exception
		{
			// from stays at the first send, so an answer to any of the repeated sends counts. Each
			// round waits 500 ms, and the test fails once 20 s pass without the text.
			int from = out.text().length();
			long end = System.currentTimeMillis() + 20000;
			in.println(command);
			while (!Loopback.await(() -> out.text().indexOf(expected, from) >= 0, 500))
			{
				assertTrue(command + " gave " + out.text().substring(from), System.currentTimeMillis() < end);
				in.println(command);
			}
		}

		public void close() throws Exception
		{
			socket.close();
		}
	}

	static int tcpPort() throws Exception
	{
		// Port 0 lets the system pick an unused port; the socket is closed on return so the node
		// can bind that port for its console.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	static Node jms(String id, int localPort, int remotePort, int consolePort) throws Exception
	{
		// The joms settings name the console port and two further keys; the dodwan settings come
		// from Node.settings with this node's id and ports.
		return new Node("casa.joms.admin.AdminToolsTCPConsole",
				"configuration/dodwan.conf", Node.settings(id, localPort, remotePort),
				"configuration/joms.conf", "CONSOLE_PORT_NUMBER=" + consolePort + "\nTopic_Time_To_LIVE=600000\nGraceful_Property=true\n");
	}

	@Test
	public void queueKeepsSendsBrowsesAndDeliversItsMessages() throws Exception
	{
		int port = tcpPort();
		try (Node node = jms("n1", Loopback.freePort(), Loopback.freePort(), port); Client c = new Client(port); Client w = new Client(port); Client x = new Client(port))
		{
			// A queue shows in JNDI under its name qualified by the node that made it, q1@n1 here.
			c.run("j add -t queue -n q1", "The destination object has been created");
			c.run("j ?j", "q1@n1");
			w.run("j rec -q q1@n1 -n r1", "Waiting ....");
			// The receiver registers in the background, so the test polls until the node reports
			// it before sending.
			c.poll("j ?rec -q q1@n1 -n r1", "This queue receiver \\r1\\ exists");
			c.run("j send -q q1@n1 -p hello -id m1", "The message has been sended");
			assertTrue(w.out.await("   hello", 10000));

			c.run("j send -q q1@n1 -p second -id m2", "The message has been sended");
			// After r1 got hello the node counts no receiver, so second stays stored: 1 message, 0
			// receivers.
			c.run("j ?sta -q q1@n1", "1 messages, 0 queue receivers");
			c.run("j ?m -q q1@n1 -n m2", "This message \\m2\\ exists");
			c.run("j ?m -q q1@n1 -n m1", "There is no such message \\m1\\");
			c.run("j br -q q1@n1", "Message 1:");
			assertTrue(c.out.await("   second", 10000));

			c.run("j send -q q1@n1", "option -p is missing");
			c.run("j send -q nowhere -p x", "There is no such queue in JNDI");

			// A receiver without a selector takes one message, and the one with a selector no other.
			w.run("j rec -q q1@n1 -n red -s color=red", "Waiting ....");
			c.poll("j ?rec -q q1@n1 -n red", "This queue receiver \\red\\ exists");
			c.run("j send -q q1@n1 -p blue -s color=blue", "The message has been sended");
			x.run("j rec -q q1@n1 -n any", "Message payload:");
			// Before x, the queue held second and blue, with red waiting. x takes one message,
			// leaving 1 message and the red receiver still there.
			c.poll("j ?sta -q q1@n1", "1 messages, 1 queue receivers");
		}
	}

	@Test
	public void subscriberGetsTheTopicMessagesThatMatchItsSelector() throws Exception
	{
		int port = tcpPort();
		try (Node node = jms("n1", Loopback.freePort(), Loopback.freePort(), port); Client s = new Client(port); Client p = new Client(port))
		{
			p.run("j add -t topic -n news", "The destination object has been created");
			// -nolcl true sets noLocal, and only messages with lang=fr may reach this subscriber.
			s.run("j sub -t news -s lang=fr -nolcl true", "Waiting ....");
			p.run("j pub -t news -p english -s lang=en", "Message has been published");
			p.run("j pub -t news -p bonjour -s lang=fr", "Message has been published");
			assertTrue(s.out.await("   bonjour", 10000));
			assertFalse(s.out.text().contains("english"));
			p.run("j pub -t nowhere -p x", "There is no such topic in JNDI");
		}
	}

	@Test
	public void laterSubscriberWithoutSelectorGetsWhatTheFirstSelectorLeavesOut() throws Exception
	{
		int port = tcpPort();
		try (Node node = jms("n1", Loopback.freePort(), Loopback.freePort(), port); Client p = new Client(port); Client red = new Client(port); Client any = new Client(port))
		{
			p.run("j add -t topic -n news", "created");
			red.run("j sub -t news -n r -s color=red", "Waiting ....");
			// Waits until the red subscription, with its selector, shows in the listing before the
			// second subscriber is made, so the two register in this order.
			p.poll("j listd", "color=red}");
			any.run("j sub -t news -n any", "Waiting ....");
			// An entry ending in DESTINATION_TYPE=TOPIC} is taken as the sign that the
			// subscription without a selector is in place.
			p.poll("j listd", "DESTINATION_TYPE=TOPIC}");
			p.run("j pub -t news -p blue -s color=blue", "Message has been published");
			p.run("j pub -t news -p red -s color=red", "Message has been published");
			assertTrue(any.out.await("   blue", 10000));
			assertTrue(red.out.await("   red", 10000));
		}
	}

	@Test
	public void transactedMessagesLeaveAtCommit() throws Exception
	{
		int port = tcpPort();
		try (Node node = jms("n1", Loopback.freePort(), Loopback.freePort(), port); Client c = new Client(port); Client d = new Client(port))
		{
			c.run("j add -t queue -n tq", "created");
			c.run("j tr_s -q tq@n1", "for sending thoses messages");
			// In transacted mode each typed -p line is held until commit, together with its own -s
			// selector if it has one.
			c.run("-p m1", "Enter the next message");
			c.run("-p m2 -s k=v", "Enter the next message");
			// Checked from a second console: nothing has reached the queue before commit.
			d.run("j ?sta -q tq@n1", "0 messages");
			c.run("commit", "Messages have been published");
			d.run("j ?sta -q tq@n1", "2 messages");

			c.run("j add -t topic -n tt", "created");
			d.run("j sub -t tt", "Waiting ....");
			c.run("j tr_p -t tt", "for sending thoses messages");
			c.run("-p t1", "Enter the next message");
			// Half a second in which t1 would reach d if it left before commit.
			Thread.sleep(500);
			assertFalse(d.out.text().contains("   t1"));
			c.run("commit", "Messages have been published");
			assertTrue(d.out.await("   t1", 10000));
		}
	}

	@Test
	public void adminCommandsAndTheNodeConsolesAnswerThenStopEndsTheNode() throws Exception
	{
		int port = tcpPort();
		// The settings name the console's port alone: the other keys keep their defaults.
		try (Node node = new Node("casa.joms.admin.AdminToolsTCPConsole", "configuration/dodwan.conf", Node.settings("n1", Loopback.freePort(), Loopback.freePort()),
				"configuration/joms.conf", "CONSOLE_PORT_NUMBER=" + port + "\n"); Client c = new Client(port); Client s = new Client(port))
		{
			c.run("j listd", "There is no active-dodwan subscription");
			c.run("j add -t topic -n news", "created");
			s.run("j sub -t news", "Waiting ....");
			c.run("j listj", "Descriptor id= ");
			c.run("j listd", "Descriptor id: news");
			// Deleting the subscription also tells the subscriber's console, which is checked
			// next.
			c.run("j del -n news", "The subscription has been deleted successfully");
			assertTrue(s.out.await("The subscription has been deleted", 10000));
			c.run("j stopj", "JNDI has been stopped");
			c.run("j startj", "Jndi has been started");
			// Commands without the j prefix go to other consoles of the node; each answer is
			// checked by a word it contains.
			c.run("t st", "TransmissionService");
			c.run("ca st", "Cache: ");
			c.run("ps k", "JNDI_CONTEXT");
			c.run("j bogus", "Wrong command");
			c.run("j stopd", "Dodwan has been stopped");
			assertTrue(Loopback.await(() -> !node.isAlive(), 10000));
		}
	}

	@Test
	public void twoNodesShareDestinationsQueuesAndTopics() throws Exception
	{
		int p1 = Loopback.freePort(), p2 = Loopback.freePort(), t1 = tcpPort(), t2 = tcpPort();
		try (Node a = jms("na", p1, p2, t1); Node b = jms("nb", p2, p1, t2);
				Client ca = new Client(t1); Client cb = new Client(t2); Client cb2 = new Client(t2))
		{
			ca.run("j add -t queue -n q1", "created");
			ca.run("j add -t topic -n news", "created");
			// Binds made on na reach nb's JNDI in the background, so nb polls until both names
			// show.
			cb.poll("j ?j", "q1@na");
			cb.poll("j ?j", "news");

			cb.run("j send -q q1@na -p fromB", "The message has been sended");
			ca.run("j rec -q q1@na", "   fromB");

			cb2.run("j sub -t news", "Waiting ....");
			ca.run("j pub -t news -p topicmsg", "Message has been published");
			assertTrue(cb2.out.await("   topicmsg", 10000));

			cb.run("j rec -q q1@na", "Waiting ....");
			ca.run("j send -q q1@na -p toremote", "The message has been sended");
			assertTrue(cb.out.await("   toremote", 10000));

			// A receiver id that a queue has answered stays answered when its node makes another queue.
			cb.run("j rec -q q1@na -n r1", "Waiting ....");
			cb2.run("j send -q q1@na -p first", "The message has been sended");
			assertTrue(cb.out.await("   first", 10000));
			ca.run("j add -t queue -n q2", "created");
			cb.run("j rec -q q1@na -n r1", "Waiting ....");
			cb2.run("j send -q q1@na -p kept", "The message has been sended");
			// Passes only if kept does not show within 5 s.
			assertFalse(cb.out.await("   kept", 5000));
		}
	}

	@Test
	public void subscriberAndTransactedPublisherRunAsPrograms() throws Exception
	{
		int p1 = Loopback.freePort(), p2 = Loopback.freePort(), port = tcpPort();
		try (Node a = jms("na", p1, p2, port); Client c = new Client(port); Client s = new Client(port))
		{
			c.run("j add -t topic -n testTopic", "created");
			c.run("j add -t topic -n koko", "created");
			try (Node subscriber = new Node("casa.joms.basic.Subscriber", "configuration/dodwan.conf", Node.settings("ns", p2, p1)))
			{
				// The program runs as its own node, ns, joined to na by swapped ports.
				assertTrue(subscriber.output.await("Waiting ....", 20000));
				c.run("j pub -t testTopic -p tomain", "Message has been published");
				assertTrue(subscriber.output.await("   tomain", 10000));
				// The subscriber program ends by itself after its one message.
				assertTrue(Loopback.await(() -> !subscriber.isAlive(), 10000));
			}
			s.run("j sub -t koko", "Waiting ....");
			try (Node publisher = new Node("casa.joms.basic.TransactedPublisher", "configuration/dodwan.conf", Node.settings("np", p2, p1)))
			{
				assertTrue(publisher.output.await("for sending thoses messages", 20000));
				// Commands typed into the program as a user at its prompt would type them.
				publisher.command("-p fromprogram");
				publisher.command("commit");
				assertTrue(publisher.output.await("Messages have been published", 10000));
				assertTrue(s.out.await("   fromprogram", 10000));
			}
			c.run("j q", "You will be disconnected");
			assertTrue(Loopback.await(() -> !a.isAlive(), 10000));
			// s subscribed to koko only, so it printed exactly one payload, fromprogram.
			assertEquals(1, s.out.count("Message payload:"));
		}
	}
}
