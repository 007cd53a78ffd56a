/*
 * Runs a transmission service under the MPR protocol for node A over an in-memory socket, feeds it
 * messages from B, and checks what A writes out.
 */
package casa.dodwan.forwarding;

import static org.junit.Assert.assertEquals;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.Socket;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MPRSRProtocolTest
{
	private static Message message(String id, String type)
	{
		Descriptor desc = new Descriptor();
		desc.setDocumentId(id);
		desc.setSource("B");
		desc.setServiceType(type);
		return new Message(desc, new byte[0]);
	}

	@Test
	public void aNeighbourThatReachesAThirdNodeIsNamedRelayAndANamedRelayForwards() throws Exception
	{
		// The network, in memory: what the node reads and what it writes.
		BlockingQueue<Message> in = new LinkedBlockingQueue<Message>(), out = new LinkedBlockingQueue<Message>();
		TransmissionService service = new TransmissionService(new Socket<Message>()
		{
			public Message read() throws Exception
			{
				// Blocks on the queue, so the reader of the service waits until the test adds a
				// message; writes land in out, where the test polls for them.
				return in.take();
			}

			public void write(Message msg)
			{
				out.add(msg);
			}
		});
		service.setProtocol(new MPRSRProtocol("A"));
		service.enable();
		service.resume();

		Message announce = message("b1", "service/cache/announce/short");
		// B announces A and C as neighbours, so B reaches C; the test expects A to take B as a
		// relay from this.
		announce.getDescriptor().setNeighbours(new HashSet<String>(Arrays.asList("A", "C")));
		in.add(announce);
		Message relayed = message("b2", "service/pubsub");
		// Naming A among the relays with 3 hops to live asks A to forward b2; the copy sent should
		// list A as forwarder and carry one hop less, 2.
		relayed.getDescriptor().setForwarderType("MPR");
		relayed.getDescriptor().setRelays(Arrays.asList("A"));
		relayed.getDescriptor().setHopsToLive(3);
		in.add(relayed);

		// The first message out is expected to be b2, so the announce itself is not forwarded; a
		// null from poll after 5 s fails the test.
		Descriptor forwarded = out.poll(5, TimeUnit.SECONDS).getDescriptor();
		assertEquals("b2", forwarded.getDocumentId());
		assertEquals(Arrays.asList("A"), forwarded.getForwarders());
		assertEquals(2, forwarded.getHopsToLive());

		Message own = message("a1", "service/cache/announce/short");
		own.getDescriptor().setSource("A");
		// A's own announce goes out through the local output sink and is expected to name B, the
		// only neighbour A has heard, both as relay and as neighbour.
		service.suspendableLocalOutputSink.write(own);
		Descriptor sent = out.poll(5, TimeUnit.SECONDS).getDescriptor();
		assertEquals(Arrays.asList("B"), sent.getRelays());
		assertEquals(Collections.singleton("B"), sent.getNeighbours());
	}
}
