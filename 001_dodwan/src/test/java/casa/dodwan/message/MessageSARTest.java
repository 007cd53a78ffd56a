/*
 * Checks that a payload split into fragments is rebuilt once by a receiver whose pattern matches,
 * whatever the order or repetition of the fragments.
 */
package casa.dodwan.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import casa.dodwan.docware.Descriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class MessageSARTest
{
	private List<Message> fragments = new ArrayList<Message>();
	private List<Message> delivered = new ArrayList<Message>();

	private Message message(byte[] payload)
	{
		Descriptor desc = Descriptor.fromAttributes("topic=news");
		desc.setDocumentId("doc");
		return new Message(desc, payload);
	}

	@Test
	public void largePayloadIsFragmentedAndReassembledOnce() throws Exception
	{
		byte[] payload = new byte[20000];
		// Seeded random bytes and a seeded shuffle, so the fragments and their order are the same
		// on each run.
		new Random(1).nextBytes(payload);
		// 20000 bytes at 1000 give more than 10 fragments; each fragment key is the document id, a
		// dash and its index, as doc-3.
		MessageSAR.fragment(message(payload), 1000, fragments::add);
		assertTrue(fragments.size() > 10);
		assertEquals("doc-3", fragments.get(3).getKey());

		// The topic=sport receiver gets every fragment too but must deliver nothing, so the single
		// delivery comes from the topic=news receiver even though each fragment reaches it twice.
		MessageReceiver receiver = new MessageReceiver(Descriptor.fromAttributes("topic=news"), delivered::add, null);
		MessageReceiver other = new MessageReceiver(Descriptor.fromAttributes("topic=sport"), delivered::add, null);
		Collections.shuffle(fragments, new Random(2));
		for (Message fragment : fragments)
		{
			receiver.write(fragment);
			receiver.write(fragment);
			other.write(fragment);
		}
		assertEquals(1, delivered.size());
		assertEquals("doc", delivered.get(0).getKey());
		assertArrayEquals(payload, delivered.get(0).getPayload());

		// The same document coming again, served by a neighbour, is not delivered twice.
		for (Message fragment : fragments)
			receiver.write(fragment);
		assertEquals(1, delivered.size());
	}

	@Test
	public void emptyPayloadMakesOneFragment() throws Exception
	{
		MessageSAR.fragment(message(new byte[0]), 1000, fragments::add);
		assertEquals(1, fragments.size());
		// With a null pattern the receiver still delivers the one fragment of an empty payload, as
		// a zero-length payload.
		new MessageReceiver(null, delivered::add, null).write(fragments.get(0));
		assertEquals(0, delivered.get(0).getPayload().length);
	}
}
