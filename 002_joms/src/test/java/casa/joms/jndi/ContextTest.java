package casa.joms.jndi;

import static org.junit.Assert.assertTrue;

import casa.dodwan.Loopback;
import casa.dodwan.Node;
import casa.joms.Destination;

import java.util.Date;

import org.junit.Test;

/**
 * The JNDI context of a node run in its own JVM and working directory.
 */
public class ContextTest
{
	/**
	 * The program: binds, looks up and unbinds names, each step printing what it got.
	 */
	public static void main(String[] args) throws Exception
	{
		Context context = ContextSingleton.getInstance();
		Destination expired = new Destination("QUEUE", "old");
		expired.setDeadline(new Date(System.currentTimeMillis() - 1000));
		context.bind("old", expired);
		// A destination bound under another name than its id, as rename leaves it.
		context.bind("renamed", expired);
		System.out.println("expired " + context.lookup("old") + " " + context.lookup("renamed"));

		// A name deleted in this run is not bound again by a BIND from another node.
		context.bind("gone", new Destination("TOPIC", "gone"));
		context.unbind("gone");
		new Destination("TOPIC", "gone").publishDistination();
		Thread.sleep(1000);
		System.out.println("gone " + context.listAll().containsKey("gone"));
		System.exit(0);
	}

	@Test
	public void expiredAndDeletedNamesStayOut() throws Exception
	{
		try (Node node = new Node(ContextTest.class.getName(), "configuration/dodwan.conf", Node.settings("n1", Loopback.freePort(), Loopback.freePort())))
		{
			assertTrue(node.output.text(), Loopback.await(() -> !node.isAlive(), 30000));
			String out = node.output.text();
			assertTrue(out, out.contains("expired null null"));
			assertTrue(out, out.contains("gone false"));
		}
	}
}
