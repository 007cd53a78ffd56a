/*
 * Checks Message and ObjectMessage on their own, with no node: properties read back with their
 * types, headers are taken from a received descriptor, and an object body that cannot be written
 * or read raises JMSException.
 */
package casa.joms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import casa.dodwan.docware.Descriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.jms.JMSException;

import org.junit.Test;

public class MessageTest
{
	@Test
	public void propertiesReadBackAsTheyWereSet() throws Exception
	{
		Message message = new Message();
		message.setStringProperty("url", "http://a:8080");
		message.setStringProperty("empty", "");
		message.setIntProperty("count", 3);
		message.setBooleanProperty("done", true);
		assertEquals("http://a:8080", message.getStringProperty("url"));
		assertEquals("", message.getStringProperty("empty"));
		// getObjectProperty gives back the boxed types that were set, Integer 3 and Boolean true,
		// not their text.
		assertEquals(3, message.getObjectProperty("count"));
		assertEquals(true, message.getObjectProperty("done"));
		assertEquals(new HashSet<Object>(Arrays.asList("count", "done", "empty", "url")),
				new HashSet<Object>(Collections.list(message.getPropertyNames())));
	}

	@Test
	public void receivedHeadersAreKept() throws Exception
	{
		Descriptor descriptor = new Descriptor();
		descriptor.setAttribute("PRIORITY", "7");
		descriptor.setAttribute("DELIVERYMODE", "1");
		Message message = new Message(descriptor, "x".getBytes());
		assertEquals(7, message.getJMSPriority());
		assertEquals(1, message.getJMSDeliveryMode());
		// The descriptor has no expiration attribute, so expiration reads as 0.
		assertEquals(0, message.getJMSExpiration());
	}

	@Test
	public void objectBodyThatCannotBeWrittenOrReadThrows() throws Exception
	{
		ObjectMessage message = new ObjectMessage();
		// Built directly rather than through a session, so the read-only flag that
		// Session.message() would clear is cleared here.
		message.setReadOnly(false);
		message.setObject(new ArrayList<String>(Arrays.asList("a", "b")));
		assertEquals(Arrays.asList("a", "b"), message.getObject());
		try
		{
			// A plain Object cannot be serialized, so setObject has to refuse this list.
			message.setObject(new ArrayList<Object>(Arrays.asList(new Object())));
			fail("an object that cannot be serialized was taken");
		}
		catch (JMSException e)
		{
		}
		// setPayload goes around setObject, leaving raw bytes that are no serialized object for
		// getObject to read.
		message.setPayload("not an object".getBytes());
		try
		{
			message.getObject();
			fail("a payload that holds no object was read");
		}
		catch (JMSException e)
		{
		}
	}
}
