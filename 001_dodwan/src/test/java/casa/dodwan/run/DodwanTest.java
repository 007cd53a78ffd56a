/*
 * Starts two nodes on loopback ports that send to each other and checks, through their console
 * output, how publications reach subscriptions. A publication must arrive once and whole,
 * including when it is split into fragments, when the other node starts after the publication, and
 * when the subscription is made after the document is already held.
 */
package casa.dodwan.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import casa.dodwan.Loopback;
import casa.dodwan.Node;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/**
 * Two nodes, each in its own JVM, driven through the console of Dodwan.main.
 */
public class DodwanTest
{
	@Test
	public void subscriptionPrintsWhatTheOtherNodePublishesOnceAndWhole() throws Exception
	{
		int p1 = Loopback.freePort(), p2 = Loopback.freePort();
		// Node a listens on p1 and sends to p2, b the reverse; only a gets a fragmentation
		// threshold of 1000.
		try (Node a = Node.dodwan("n1", p1, p2, "fragmentation_threshold=1000"); Node b = Node.dodwan("n2", p2, p1))
		{
			b.command("ps sub s1 -desc topic=news");
			b.command("ps k");
			// ps k must list s1 before a publishes, so the subscription exists when the document
			// arrives.
			assertTrue(b.output.await("s1", 10000));
			a.command("ps p -desc topic=news -p hello");
			assertTrue(b.output.await("bytes: hello", 10000));

			// Random letters do not compress: several fragments.
			char[] text = new char[5000];
			Random random = new Random(3);
			for (int i = 0; i < text.length; i++) text[i] = (char) ('a' + random.nextInt(26));
			File file = new File(a.dir, "big.txt");
			Files.write(file.toPath(), new String(text).getBytes());
			a.command("ps p -desc topic=news -f big.txt");
			// 5000 random letters are well over the 1000 threshold; the printed line must hold the
			// full text, so every fragment arrived and was joined.
			assertTrue(b.output.await("5000 bytes: " + new String(text), 10000));
			a.command("ps p -desc topic=sport -p ignored");

			// The 3 s wait leaves time for a duplicate or the topic=sport document to show up:
			// hello must appear once, and s1 must have had two deliveries in all.
			Thread.sleep(3000);
			assertEquals(1, b.output.count("bytes: hello"));
			assertEquals(2, b.output.count("[s1]"));
			b.command("ca k");
			b.command("t join");
			// t join on a plain loopback socket is expected to answer with this message rather
			// than stop the node.
			assertTrue(b.output.await("The socket is not a MulticastInetSocket.", 5000));
			b.command("quit");
			// quit must end the process on its own, checked before close destroys it.
			assertTrue(Loopback.await(() -> !b.isAlive(), 5000));
		}
	}

	@Test
	public void nodeStartedAfterThePublicationGetsItThroughAnnounces() throws Exception
	{
		int p1 = Loopback.freePort(), p2 = Loopback.freePort();
		// Node a publishes while b does not exist yet, so b can get the document only from later
		// announces, sent every second by these settings.
		try (Node a = Node.dodwan("n1", p1, p2))
		{
			a.command("ps sub own -desc topic=late");
			a.command("ps p -desc topic=late -p before");
			assertTrue(a.output.await("[own]", 10000));
			try (Node b = Node.dodwan("n2", p2, p1))
			{
				b.command("ps sub s2 -desc topic=late");
				assertTrue(b.output.await("[s2]", 15000));
				assertTrue(b.output.text().contains("bytes: before"));
				b.command("ca k");
				assertTrue(b.output.await("-0\n", 5000));
				Thread.sleep(2000);
				// The node that served the document did not hand it again to its own subscription.
				assertEquals(1, a.output.count("[own]"));
				assertEquals(1, b.output.count("[s2]"));
				// No exception text in a's output while it serves b.
				assertFalse(a.output.text().contains("Exception"));
			}
		}
	}

	@Test
	public void newSubscriptionGetsTheMatchingDocumentItsNodeAlreadyHolds() throws Exception
	{
		int p1 = Loopback.freePort(), p2 = Loopback.freePort();
		try (Node a = Node.dodwan("n1", p1, p2); Node b = Node.dodwan("n2", p2, p1))
		{
			b.command("ca k");
			// An empty cache listing from b shows it is running before a publishes.
			assertTrue(b.output.await("Cache: 0 msgs", 10000));
			a.command("ps p -desc topic=news -p held");
			assertTrue(a.output.await("Published", 10000));
			Thread.sleep(1000);
			b.command("ca k");
			assertTrue(b.output.await("-0\n", 5000));
			b.command("ps sub s -desc topic=news");
			a.command("ps sub own -desc topic=news");
			assertTrue(b.output.await("[s]", 5000));
			assertTrue(a.output.await("[own]", 5000));
			Thread.sleep(2000);
			// The 2 s wait lets a second delivery show up; each node must print held exactly once.
			assertEquals(1, b.output.count("bytes: held"));
			assertEquals(1, a.output.count("bytes: held"));
		}
	}
}
