/*
 * Checks that a message socket's read skips a message under its own node id and a repeated key,
 * and marks each message it returns with the sender's id.
 */
package casa.dodwan.transmission;

import static org.junit.Assert.assertEquals;

import casa.dodwan.Loopback;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;

import org.junit.Test;

public class MessageSocketTest
{
	private static Message message(String key)
	{
		Descriptor desc = new Descriptor();
		desc.setDocumentId(key);
		return new Message(desc, key.getBytes());
	}

	@Test
	public void readDropsOwnEchoesAndDuplicates() throws Exception
	{
		int portA = Loopback.freePort();
		int portB = Loopback.freePort();
		MessageSocket receiver = new MessageSocket(Loopback.socket(portB, portA), "B", 100, 10000);
		MessageSocket sender = new MessageSocket(Loopback.socket(portA, portB), "A", 100, 10000);
		// echo writes to B's port under B's own id, as if B heard itself; the receiver must skip
		// it.
		MessageSocket echo = new MessageSocket(Loopback.socket(Loopback.freePort(), portB), "B", 100, 10000);

		echo.write(message("echo"));
		sender.write(message("one"));
		// Same key as the line before, so it must be dropped: two reads give one, then two.
		sender.write(message("one"));
		sender.write(message("two"));

		Message first = receiver.read();
		assertEquals("one", first.getKey());
		// _sdr carries the id of the writing socket, A.
		assertEquals("A", first.getDescriptor().getAttribute("_sdr"));
		assertEquals("one", new String(first.getPayload()));
		assertEquals("two", receiver.read().getKey());
	}
}
