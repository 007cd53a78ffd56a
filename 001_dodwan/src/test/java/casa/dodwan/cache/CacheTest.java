/*
 * Checks the cache through its counts and its listener, through the sink it offers messages to,
 * and through its timers. It also checks the archiver that evicts documents to fit a capacity, and
 * the service that saves documents in a directory and loads them again. Each test builds its own
 * Cache with null as first argument and the sent list as the sink, so anything the cache sends
 * shows up in sent.
 */
package casa.dodwan.cache;

import static casa.dodwan.Loopback.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import casa.dodwan.Loopback;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.transmission.TransmissionService;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class CacheTest
{
	/**
	 * A thread-safe list, because in the timer tests messages may be appended from another thread
	 * while the test thread polls its size through await.
	 */
	private List<Message> sent = new CopyOnWriteArrayList<Message>();

	/**
	 * Builds a message whose document id is the key and whose payload is size zero bytes;
	 * attributes must come as name, value pairs.
	 */
	private static Message message(String key, int size, String... attributes)
	{
		Descriptor desc = new Descriptor();
		desc.setDocumentId(key);
		for (int i = 0; i < attributes.length; i += 2)
			desc.setAttribute(attributes[i], attributes[i + 1]);
		return new Message(desc, new byte[size]);
	}

	@Test
	public void addCancelAndRemoveKeepThePayloadCount() throws Exception
	{
		Cache cache = new Cache(null, sent::add);
		CacheMonitor monitor = new CacheMonitor("test");
		cache.addListener(monitor);

		cache.add(message("a", 10));
		// The second add of key a is expected not to count: 10 for a plus 5 for b gives 15, not 99
		// + 5.
		cache.add(message("a", 99));
		cache.add(message("b", 5));
		assertEquals(15, cache.getPayloadsSize());
		assertEquals(2, cache.getNbElements());

		// Cancelling drops the payload but keeps the descriptor marked _cancelled; the repeated
		// cancel changes nothing, leaving 15 - 10 = 5 and a single cancel event.
		cache.cancel("a");
		cache.cancel("a");
		assertEquals(5, cache.getPayloadsSize());
		assertEquals("true", cache.getDescriptor("a").getAttribute("_cancelled"));
		assertNull(cache.getPayload("a"));

		// Removing a document that was already cancelled leaves the count at 5, since its payload
		// is gone; the repeated remove raises no second event.
		cache.remove("a");
		cache.remove("a");
		assertFalse(cache.contains("a"));
		assertEquals(5, cache.getPayloadsSize());
		// Two add events, not three: the duplicate add of a raised none.
		assertEquals(2, monitor.nbAdd());
		assertEquals(1, monitor.nbCancel());
		assertEquals(1, monitor.nbRemove());
	}

	@Test
	public void pushedMessageIsOfferedOnceWithoutItsMark() throws Exception
	{
		Cache cache = new Cache(null, sent::add);
		// A message marked _push is expected to go out once through the sink as soon as it is
		// added, with the mark taken off the message sent.
		cache.add(message("p", 3, "_push", "true"));
		assertEquals(1, sent.size());
		assertNull(sent.get(0).getDescriptor().getAttribute("_push"));
	}

	@Test
	public void lifetimeAndDeadlineRemoveTheDocument() throws Exception
	{
		Cache cache = new Cache(null, sent::add);
		// Both the 100 ms lifetime and the deadline 100 ms ahead should expire well within the 3 s
		// wait, while the plain document stays, so only its 1 byte is left in the count.
		cache.add(message("short", 1, "_lifetime", "100"));
		Message dated = message("dated", 1);
		dated.getDescriptor().setDeadline(new Date(System.currentTimeMillis() + 100));
		cache.add(dated);
		cache.add(message("kept", 1));
		assertTrue(cache.contains("short"));
		assertTrue(await(() -> !cache.contains("short") && !cache.contains("dated"), 3000));
		assertTrue(cache.contains("kept"));
		assertEquals(1, cache.getPayloadsSize());
	}

	@Test
	public void periodicDocumentIsSentAgainUntilRemoved() throws Exception
	{
		Cache cache = new Cache(null, sent::add);
		// _period 50 asks for the document to be sent again every 50 ms; await waits for at least
		// two sends.
		cache.add(message("tick", 2, "_period", "50"));
		assertTrue(await(() -> sent.size() >= 2, 3000));
		assertEquals("tick", sent.get(0).getKey());
		cache.remove("tick");
		// The first 100 ms lets a send already under way finish; after that the count must stay
		// the same over the next 200 ms, four periods.
		Thread.sleep(100);
		int count = sent.size();
		Thread.sleep(200);
		assertEquals(count, sent.size());
	}

	@Test
	public void archiverKeepsPayloadsWithinTheCapacity() throws Exception
	{
		// The capacity is a setting on the shared environment object, so it is changed for this
		// test only and restored in finally.
		DodwanEnvironment env = DodwanEnvironment.getInstance();
		int capacity = env.cache_capacity;
		env.cache_capacity = 25;
		try
		{
			Cache cache = new Cache(null, sent::add);
			SmartMessageArchiver archiver = new SmartMessageArchiver(cache);
			for (int i = 0; i < 3; i++)
			{
				Message msg = message("m" + i, 10);
				// Dates 1000, 1001 and 1002 ms make m0 the oldest of the three.
				msg.getDescriptor().setDate(new Date(1000 + i));
				archiver.write(msg);
			}
			// Three 10-byte payloads make 30 > 25, so one of them had to go: the test expects the
			// oldest, m0, leaving 20. The 30-byte message is larger than the whole capacity and is
			// expected not to be kept, nor to push out m1 or m2.
			archiver.write(message("huge", 30));
			assertFalse(cache.contains("m0"));
			assertTrue(cache.contains("m1") && cache.contains("m2"));
			assertFalse(cache.contains("huge"));
			assertEquals(20, cache.getPayloadsSize());
		}
		finally
		{
			env.cache_capacity = capacity;
		}
	}

	@Test
	public void directoryCacheReloadsItsDocumentsAndDropsObsoleteOnes() throws Exception
	{
		// Two services on the same directory stand for two runs of a node; the second one loads
		// what the first one saved.
		File dir = Files.createTempDirectory("cache").toFile();
		TransmissionService tService = new TransmissionService(Loopback.socket());
		CacheService first = new CacheService(tService, dir);
		first.cache.add(message("kept", 7, "_cachable", "true"));
		first.cache.add(message("gone", 4));
		first.cache.cancel("gone");

		// A document saved by an earlier run whose deadline has passed since.
		Descriptor old = new Descriptor();
		old.setDocumentId("old");
		old.setDeadline(new Date(System.currentTimeMillis() - 1000));
		// The layout the service loads from: the zipped descriptor in descriptors/ and the payload
		// in payloads/, each under the document key.
		new DescriptorZipBufferizer().toFile(old, new File(dir, "descriptors/old"));
		new PayloadBufferizer().toFile(new Payload(new byte[3]), new File(dir, "payloads/old"));

		// Loading is expected to drop the expired document and delete both its files; the payload
		// total counts only the 7 bytes of kept, since gone was cancelled.
		CacheService second = new CacheService(tService, dir);
		assertTrue(second.cache.contains("kept"));
		assertEquals(7, second.cache.getPayload("kept").getBytes().length);
		assertEquals("true", second.cache.getDescriptor("gone").getAttribute("_cancelled"));
		assertEquals(7, second.cache.getPayloadsSize());
		assertFalse(second.cache.contains("old"));
		assertFalse(new File(dir, "descriptors/old").exists());
		assertFalse(new File(dir, "payloads/old").exists());

		// Loading the directory again leaves the documents already in the cache as they are.
		second.load(dir, false);
		// 7 and not 14: the payload of kept is not counted a second time.
		assertEquals(7, second.cache.getPayloadsSize());
	}
}
