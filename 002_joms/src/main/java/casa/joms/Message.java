/*
 * Implements a JMS message on top of a dodwan message, with every header and property held as a
 * string attribute in the message's Descriptor and the body held as a byte array payload. Typed
 * property setters store "TYPE:value" text; the typed getters check that the property exists,
 * strip the prefix through split, and parse the rest. Some JMS headers map to plain attributes
 * such as PRIORITY, DELIVERYMODE and READ, and others to Descriptor fields such as the deadline,
 * date, document id and ack id. compareTo ranks messages by a score built from delivery mode,
 * priority and deadline. Custom serialization writes the descriptor and then the payload, and
 * reads them back in that order.
 */
package casa.joms;

import casa.dodwan.docware.Descriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;

/**
 * Getters read from the descriptor; the fields below only mirror the last values written through
 * the setters.
 */
public class Message extends casa.dodwan.message.Message
		implements javax.jms.Message, Serializable, Comparable<Message> {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept in step with the descriptor's ack id, which is what both correlation getters read.
	 */
	private String correlationId = null;

	/**
	 * Stays null until setSession is called, and acknowledge dereferences it, so a session must be
	 * attached before acknowledging.
	 */
	private Session session = null;

	protected int deliveryMode = javax.jms.Message.DEFAULT_DELIVERY_MODE;

	protected int priority = javax.jms.Message.DEFAULT_PRIORITY;

	/**
	 * The descriptor is installed first because every setter that follows writes attributes into
	 * it; failures are printed, not thrown.
	 */
	public Message() {
		super.setDescriptor(new Descriptor());
		try {
			setJMSPriority(priority);
			setJMSDeliveryMode(deliveryMode);
			setReadOnly(true);
		} catch(Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Reads the given descriptor, so PRIORITY and DELIVERYMODE must be checked before any defaults
	 * are written.
	 */
	public Message(final Descriptor descriptor, final byte[] payload) {
		super(descriptor, payload);
		// The given descriptor keeps its PRIORITY and DELIVERYMODE; the defaults are written only
		// where they are absent. READ is set to true.
		try {
			if (!propertyExists("PRIORITY")) setJMSPriority(priority);
			if (!propertyExists("DELIVERYMODE")) setJMSDeliveryMode(deliveryMode);
			setReadOnly(true);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Used for separating a String on data and type of data
	 * @param name the property name
	 * @return  Data
	 */
	private String split(final String name) throws JMSException {
		// Every caller checks propertyExists first, so the attribute read here is non-null in
		// normal use.
		String s = "";
		try {
			s = getDescriptor().getAttribute(name);
		} catch (Exception e){
			System.out.println(e);
		}

		// Typed properties are stored as "TYPE:value", so "INT:42" yields "42". All the text
		// after the first colon is returned, so "STRING:a:b" yields "a:b" and "STRING:" yields "".
		return s.split(":", 2)[1];
	}

	/**
	 * Acknowledges this message and all other messages consumed in the same session.
	 * @exception JMSException
	 */
	public void acknowledge() throws JMSException{
		// The transaction check runs before the mode check, so a transacted session is rejected
		// whatever its acknowledge mode.
		if (session.getTransacted()){
			throw new JMSException("You can not use this function in transacted session");
		}
		if (session.getAcknowledgeMode() == this.session.AUTO_ACKNOWLEDGE) {
			throw new JMSException("You can not use this function in AUTO_ACKNOWLEDGE mode");
		}

		// The session decides which consumed messages this acknowledgement covers.
		session.acknowledge(this);
	}

	/**
	 * Setting property "READ" for Message. Should be used only in internal functions.
	 */
	public void setReadOnly (final boolean read) {
		// Any earlier READ value is removed before the new one is written.
		try {
			if (propertyExists("READ"))
				getDescriptor().removeAttribute("READ");
		} catch (Exception e) {
			System.out.println(e);
		}
		// Stored without a type prefix, so hasTypedPrefix ignores it and clearProperties leaves it
		// in place.
		getDescriptor().setAttribute("READ", String.valueOf(read));
	}

	/**
	 * It is used for read property "READ". Should be used only in internal functions.
	 */
	public boolean getReadOnly () throws JMSException {
		// Boolean.valueOf returns true only for "true" ignoring case, so any other text reads as
		// false.
		if (propertyExists("READ")) {
			return Boolean.valueOf(getDescriptor().getAttribute("READ"));
		} else {
			throw new JMSException("There is no Read property");
		}
	}

	/**
	 * That method can clear the body of the message.
	 */
	public void clearBody() throws JMSException {
		// With a null payload, toString leaves out the payload section; clearing also makes the
		// message writable by setting READ to false.
		setPayload(null);
		setReadOnly(false);
	}

	/**
	 * Recognises the prefixes the typed setters write, plus "INTEGER:", so header attributes such
	 * as PRIORITY="4" do not count as properties.
	 */
	private boolean hasTypedPrefix(final String value) {
		if (value.startsWith("STRING:"))
			return true;
		else if (value.startsWith("BOOLEAN:"))
			return true;
		else if (value.startsWith("BYTE:"))
			return true;
		else if (value.startsWith("SHORT:"))
			return true;
		else if (value.startsWith("INTEGER:"))
			return true;
		else if (value.startsWith("INT:"))
			return true;
		else if (value.startsWith("DOUBLE:"))
			return true;
		else if (value.startsWith("FLOAT:"))
			return true;
		else if (value.startsWith("LONG:"))
			return true;
		return false;
	}

	/**
	 * Removes the typed properties of the message.
	 */
	public void clearProperties() throws JMSException {

		final Set<String> names = getDescriptor().getNames();

		// Entries are removed through the iterator itself, because changing the set directly while
		// looping would raise ConcurrentModificationException.
		for(final Iterator<String> iterator = names.iterator(); iterator.hasNext();) {
			final String key = iterator.next();
			final String value = getDescriptor().getAttribute(key);
			if(hasTypedPrefix(value))
				iterator.remove();
		}
		// Prints the attribute count left after the loop to standard output.
		System.out.println("FINISHING " + getDescriptor().getNbAttributes());
	}

	/**
	 * @see javax.jms.Message#getBooleanProperty(String)
	 */

	public boolean getBooleanProperty(final String name) throws JMSException {

		// The prefix is not checked, so "INT:1" is parsed as "1" and returns false.
		if(propertyExists(name))
			return Boolean.valueOf(split(name));
		else
			throw new JMSException("There is no Boolean property");
	}


	/**
	* @see javax.jms.Message#getByteProperty(String)
	*/
	public byte getByteProperty(final String name) throws JMSException {
		// Byte.valueOf throws NumberFormatException, not JMSException, on out-of-range text such
		// as "INT:300".
		if(propertyExists(name))
			return Byte.valueOf(split(name));
		else
			throw new JMSException("There is no Byte property");
	}

	/**
	 * @see javax.jms.Message#getDoubleProperty(String)
	 */
	public double getDoubleProperty(final String name) throws JMSException {
		// Any numeric text parses, so "INT:42" returns 42.0.
		if(propertyExists(name))
			return Double.valueOf(split(name));
		else
			throw new JMSException("There is no Double property");
	}

	/**
	 * @see javax.jms.Message#getFloatProperty(String)
	 */
	public float getFloatProperty(final String name) throws JMSException {
		if(propertyExists(name))
			return Float.valueOf(split(name));
		else
			throw new JMSException("There is no Float property");
	}

	/**
	 * @see javax.jms.Message#getIntProperty(String)
	 */
	public int getIntProperty(final String name) throws JMSException {
		// Text that overflows an int, such as "LONG:5000000000", throws NumberFormatException.
		if(propertyExists(name))
			return Integer.valueOf(split(name));
		else
			throw new JMSException("There is no Integer property");
	}

	/**
	 * @see javax.jms.Message#getJMSCorrelationID()
	 */
	public String getJMSCorrelationID() throws JMSException {
		// Presence is tested through the "_ackid" attribute, while the value comes from the
		// descriptor's ack id.
		if(propertyExists("_ackid"))
		{
			return getDescriptor().getAckId();
		}
		else
			throw new JMSException("There is no Correlation ID property");
	}

	/**
	 * @see javax.jms.Message#getJMSCorrelationIDAsBytes()
	 */
	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		if (propertyExists("_ackid"))
		{
			// Encodes with the platform default charset, the same charset
			// setJMSCorrelationIDAsBytes uses to decode.
			return getDescriptor().getAckId().getBytes();
		}
		else
			throw new JMSException("There is no Correlation ID property");
	}

	/*
	 * @see javax.jms.Message#getJMSDeliveryMode()
	 */
	public int getJMSDeliveryMode() throws JMSException {
		// Has no existence check; both constructors write DELIVERYMODE when it is absent, and
		// Integer.valueOf on a null attribute throws NumberFormatException.
		return Integer.valueOf(getDescriptor().getAttribute("DELIVERYMODE"));
	}


	/**
	 * @see javax.jms.Message#getJMSDestination()
	 */
	public javax.jms.Destination getJMSDestination() throws JMSException {
		// Builds a new Destination on each call from the two attributes that setJMSDestination
		// writes.
		final String destID = getDescriptor().getAttribute("DESTINATION_ID");
		final String type = getDescriptor().getAttribute("DESTINATION_TYPE");

		return new Destination(type, destID);
	}

	/**
	 * @see javax.jms.Message#getJMSExpiration()
	 */
	public long getJMSExpiration() throws JMSException {
		// Returns the absolute deadline in epoch milliseconds, not the time-to-live that was
		// passed to setJMSExpiration, or 0 when the message does not expire.
		final Date deadline = getDescriptor().getDeadline();
		return deadline == null ? 0 : deadline.getTime();
	}

	/**
	 * @see javax.jms.Message#getJMSMessageID()
	 */
	public String getJMSMessageID() throws JMSException {
		// The JMS message id is the descriptor's document id.
		return getDescriptor().getDocumentId();
	}

	/**
	 * @see javax.jms.Message#getJMSPriority()
	 */
	public int getJMSPriority() throws JMSException {
		// Like the delivery mode, this parses the raw PRIORITY attribute with no prefix to strip.
		return Integer.valueOf(getDescriptor().getAttribute("PRIORITY"));
	}


	/**
	 * @see javax.jms.Message#getJMSRedelivered()
	 */
	public boolean getJMSRedelivered() throws JMSException {

		// An absent flag throws instead of reading as false.
		if (propertyExists("REDELIVERED")) {
			return Boolean.valueOf(getDescriptor().getAttribute("REDELIVERED"));
		}
		else {
			throw new JMSException("There is no Redelivered property");
		}
	}

	/**
	 * @see javax.jms.Message#getJMSReplyTo()
	 */
	public javax.jms.Destination getJMSReplyTo() throws JMSException {
		// These attribute names must match the ones written by setJMSReplyTo.
		final String type = getDescriptor().getAttribute("REPLAYTOTYPE");
		final String id = getDescriptor().getAttribute("REPLAYTOID");
		return new Destination(type, id);
	}

	/**
	 * @see javax.jms.Message#getJMSTimestamp()
	 */
	public long getJMSTimestamp() throws JMSException {

		// Converts the Date stored by setJMSTimestamp back to epoch milliseconds.
		return getDescriptor().getDate().getTime();

	}


	/**
	 * @see javax.jms.Message#getJMSType()
	 */
	public String getJMSType() throws JMSException {
		// TYPE is stored raw with no prefix, so it is returned as is.
		if(propertyExists("TYPE")) {
			return getDescriptor().getAttribute("TYPE");
		}
		else {
			throw new JMSException("There is no Type property");
		}
	}

	/**
	 * @see javax.jms.Message#getLongProperty(String)
	 */
	public long getLongProperty(final String name) throws JMSException {

		if(propertyExists(name))
			return Long.valueOf(split(name));
		else
			throw new JMSException("There is no Long property");
	}

	/**
	 * @see javax.jms.Message#getObjectProperty(String)
	 */
	public Object getObjectProperty(final String name) throws JMSException {
		Object obj = null;
		try {
			// The value is boxed after the type its prefix names. A missing property yields null
			// instead of an exception.
			final String value = getDescriptor().getAttribute(name);
			// "INT:" and "INTEGER:" both box to Integer. Text with any other prefix goes to
			// getStringProperty, and unprefixed text with no colon, such as PRIORITY="4", makes
			// split fail, which leads to null.
			if (value.startsWith("BOOLEAN:")) obj = getBooleanProperty(name);
			else if (value.startsWith("BYTE:")) obj = getByteProperty(name);
			else if (value.startsWith("SHORT:")) obj = getShortProperty(name);
			else if (value.startsWith("INT:") || value.startsWith("INTEGER:")) obj = getIntProperty(name);
			else if (value.startsWith("LONG:")) obj = getLongProperty(name);
			else if (value.startsWith("FLOAT:")) obj = getFloatProperty(name);
			else if (value.startsWith("DOUBLE:")) obj = getDoubleProperty(name);
			else obj =  getStringProperty(name);
		} catch (Exception e) {
			// Any failure, including a missing property, is printed and null is returned.
			System.out.println(e);
		}
		return obj;
	}

	/**
	 * @see javax.jms.Message#getPropertyNames()
	 */
	public Enumeration<String> getPropertyNames() throws JMSException {
		// Yields the names of the typed properties only; header attributes carry no typed prefix.
		final ArrayList<String> names = new ArrayList<String>();
		for (final String name : getDescriptor().getNames())
			if (hasTypedPrefix(getDescriptor().getAttribute(name))) names.add(name);
		// The enumeration is a snapshot, so later property changes do not show in it.
		return Collections.enumeration(names);
	}

	/**
	 * @see javax.jms.Message#getShortProperty(String)
	 */
	public short getShortProperty(final String name) throws JMSException {
		if(propertyExists(name))
			return Short.valueOf(split(name));
		else
			throw new JMSException("There is no Short property");
	}

	/**
	 * @see javax.jms.Message#getStringProperty(String)
	 */
	public String getStringProperty(final String name) throws JMSException {
		// Returns the text after the first colon, so "STRING:abc" gives "abc".
		if(propertyExists(name))
			return split(name);
		else
			throw new JMSException("There is no String property");
	}

	/**
	 * @see javax.jms.Message#propertyExists(String)
	 */
	public boolean propertyExists(final String name) throws JMSException {
		// Any non-null attribute counts as existing, including an empty string.
		String s = null;
		s = getDescriptor().getAttribute(name);
		if ( s == null) {
			return false;
		} else {
			return true;
		}
	}

	/**

	 * @see javax.jms.Message#setBooleanProperty(String, boolean)
	 */
	public void setBooleanProperty(final String name, final boolean value) throws JMSException {
		try {
			// Stored as, for example, "BOOLEAN:true".
			getDescriptor().setAttribute(name, "BOOLEAN:" + value);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * @see javax.jms.Message#setByteProperty(String, byte)
	 */
	public void setByteProperty(final String name, final byte value) throws JMSException {

		try {
			getDescriptor().setAttribute(name, "BYTE:" + value);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * @see javax.jms.Message#setDoubleProperty(String, double)
	 */
	public void setDoubleProperty(final String name, final double value) throws JMSException {
		try {
			// Double's text form parses back with Double.valueOf, so 1e20 is stored as
			// "DOUBLE:1.0E20" and read back unchanged.
			getDescriptor().setAttribute(name, "DOUBLE:" + value);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * @see javax.jms.Message#setFloatProperty(String, float)
	 */
	public void setFloatProperty(final String name, final float value) throws JMSException {
		try {
			getDescriptor().setAttribute(name, "FLOAT:" + value);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * @see javax.jms.Message#setIntProperty(String, int)
	 */
	public void setIntProperty(final String name, final int value) throws JMSException {
		try {
			// The setter writes "INT:", while the readers also accept "INTEGER:".
			getDescriptor().setAttribute(name, "INT:" + value);
		} catch (Exception e) {
			System.out.println(e);
		}
	}


	/**
	 * @see javax.jms.Message#setJMSCorrelationID(String)
	 */
	public void setJMSCorrelationID(final String id) throws JMSException {

		// Updates both the field and the descriptor ack id that the getters read.
		correlationId = id; //overwrite if already set
		getDescriptor().setAckId(correlationId);
	}

	/**
	 * @see javax.jms.Message#setJMSCorrelationIDAsBytes(byte[])
	 */
	public void setJMSCorrelationIDAsBytes(final byte[] bytes) throws JMSException {
		// Decodes with the platform default charset, matching getJMSCorrelationIDAsBytes.
		correlationId = new String(bytes); //convert bytes to a String
		getDescriptor().setAckId(correlationId);
	}

	/**
	 * @see javax.jms.Message#setJMSDeliveryMode(int)
	 */
	public void setJMSDeliveryMode(final int mode) throws JMSException {
		// Only the two DeliveryMode constants pass; any other value throws before the field or the
		// descriptor changes.
		if (mode == javax.jms.DeliveryMode.PERSISTENT || mode == javax.jms.DeliveryMode.NON_PERSISTENT)
			deliveryMode = mode;
		else
			throw new JMSException("It is not a known delivery mode");
		getDescriptor().setAttribute("DELIVERYMODE", String.valueOf(mode));
	}


	public void setJMSDestination(final javax.jms.Destination destination) throws JMSException {

		// Other Destination implementations are silently ignored, and a null id or type leaves the
		// earlier attribute untouched.
		if(destination instanceof Destination) {
			final Destination d = (Destination)destination;
			if(d.getDestId() != null)
				getDescriptor().setAttribute("DESTINATION_ID", d.getDestId());
			if(d.getType() != null)
				getDescriptor().setAttribute("DESTINATION_TYPE", d.getType());
		}

	}

	/**
	 * @see javax.jms.Message#setJMSExpiration(long)
	 */
	public void setJMSExpiration(final long timeToLive) throws JMSException {
		// Stores an absolute deadline: a timeToLive of 5000 at now=1000 gives 6000, which
		// getJMSExpiration returns. A timeToLive of 0 puts the deadline at the current instant.
		getDescriptor().setDeadline(new Date(System.currentTimeMillis() + timeToLive));
	}


	/**
	 * @see javax.jms.Message#setJMSMessageID(String)
	 */
	public void setJMSMessageID(final String id) throws JMSException {
		getDescriptor().setDocumentId(id);
	}

	/**
	 * @see javax.jms.Message#setJMSPriority(int)
	 */
	public void setJMSPriority(final int newPriority) throws JMSException {
		// Accepts 0 to 9 only; 10 or -1 throws and leaves the field and the PRIORITY attribute
		// unchanged.
		if( (newPriority < 0) || (newPriority > 9))
			throw new JMSException("JMS defines a 10 level priority value with 0 as the lowest " +
					"and 9 as the highest." +
					"Clients should consider 0-4 as gradients of normal priority" +
					"and 5-9 as gradients of expedited priority. ");
		priority = newPriority;
		getDescriptor().setAttribute("PRIORITY", String.valueOf(priority));
	}


	/**
	 * @see javax.jms.Message#setJMSRedelivered(boolean)
	 */
	public void setJMSRedelivered(final boolean redelivered) throws JMSException {
		getDescriptor().setAttribute("REDELIVERED", String.valueOf(redelivered));
	}

	/**
	 * @see javax.jms.Message#setJMSReplyTo(Destination)
	 */
	public void setJMSReplyTo(final javax.jms.Destination replyTo) throws JMSException {
		// Any Destination that is not this package's type makes the cast throw ClassCastException.
		final Destination dest = (Destination)replyTo;
		getDescriptor().setAttribute("REPLAYTOID", dest.getDestId());
		getDescriptor().setAttribute("REPLAYTOTYPE", dest.getType());
	}

	/**
	 * @see javax.jms.Message#setJMSTimestamp(long)
	 */
	public void setJMSTimestamp(final long timestamp) throws JMSException {
		getDescriptor().setDate(new Date(timestamp));
	}

	/**
	 * @see javax.jms.Message#setJMSType(String)
	 */
	public void setJMSType(final String type) throws JMSException {
		getDescriptor().setAttribute("TYPE", type);
	}

	/**
	 * @see javax.jms.Message#setLongProperty(String, long)
	 */
	public void setLongProperty(final String name, final long value) throws JMSException {
		try {
			getDescriptor().setAttribute(name, "LONG:" + value);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * @see javax.jms.Message#setObjectProperty(String, Object)
	 */
	public void setObjectProperty(final String name, final Object value) throws JMSException {
		// Dispatches on the runtime type. A null value, or a type outside these eight such as
		// Character, reaches the exception.
		if(value instanceof String) {
			setStringProperty(name, (String)value);
		}
		else if(value instanceof Boolean) {
			setBooleanProperty(name, (Boolean)value);
		}
		else if(value instanceof Byte) {
			setByteProperty(name, (Byte)value);
		}
		else if(value instanceof Short) {
			setShortProperty(name, (Short)value);
		}
		else if(value instanceof Integer) {
			setIntProperty(name, (Integer)value);
		}
		else if(value instanceof Double) {
			setDoubleProperty(name, (Double)value);
		}
		else if(value instanceof Float) {
			setFloatProperty(name, (Float)value);
		}
		else if(value instanceof Long) {
			setLongProperty(name, (Long)value);
		}
		else {
			throw new JMSException("It is not a primitive java object");
		}
	}

	/**
	 * @see javax.jms.Message#setShortProperty(String, short)
	 */
	public void setShortProperty(final String name, final short value) throws JMSException {

		try {
			getDescriptor().setAttribute(name, "SHORT:" + value);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * @see javax.jms.Message#setStringProperty(String, String)
	 */
	public void setStringProperty(final String name, final String value) throws JMSException {

		try {
			getDescriptor().setAttribute(name, "STRING:" + value);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void setSession(final javax.jms.Session session) {
		// A null session is accepted, but any other implementation makes the cast throw
		// ClassCastException.
		this.session = (Session)session;
	}

	public Session getSession() {
		return session;
	}

	public void setSessionID(final String sessionID) throws JMSException {
		// Stored as a raw attribute, so getSessionID returns it without parsing.
		getDescriptor().setAttribute("SESSION", sessionID);
	}

	public void setConnectionID(final String connectionID) throws JMSException {
		getDescriptor().setAttribute("CONNECTION", connectionID);
	}

	public String getSessionID() throws JMSException {
		if (propertyExists("SESSION"))
			return getDescriptor().getAttribute("SESSION");
		else
			throw new JMSException("There is no Session ID");
	}

	public String getConnectionID() throws JMSException {
		if (propertyExists("CONNECTION"))
			return getDescriptor().getAttribute("CONNECTION");
		else
			throw new JMSException("There is no Connection ID");
	}

	public String toString()
	{
		final StringBuffer string = new StringBuffer();
		final String offset = "   ";
		final Descriptor desc = getDescriptor();
		if (desc != null)
		{
			string.append("Message discriptor: \n");
			// Adds one line per descriptor entry, indented by the three-space offset.
			final Iterator<Map.Entry<String,String>> it = desc.getEntrySet().iterator();
			while (it.hasNext()) {
				string.append(offset + it.next().toString() + "\n");
			}
		}
		final byte[] payload = getPayload();
		if (payload != null) {
			string.append("Message payload:\n");
			// Decodes the payload with the platform default charset and trims the surrounding
			// whitespace.
			string.append(offset + new String(getPayload()).trim());
		}
		return string.toString();
	}

	/**
	 * Sorting the messages by DELIVERYMODE, PRIORITY and DEADLINE
	 * @param o the message to compare with
	 * @return int
	 */
	public int compareTo(final Message o) {
		// The current time is read once so both deadline distances are measured from the same
		// instant.
		final long now = System.currentTimeMillis();
		// These defaults apply when an attribute is absent: NON_PERSISTENT, priority 0, and a
		// Long.MAX_VALUE distance that makes the deadline term close to zero.
		int deliveryMode1 = javax.jms.DeliveryMode.NON_PERSISTENT;
		int priority1 = 0;
		long msToDeadline1 = Long.MAX_VALUE;
		Descriptor desc = getDescriptor();
		String deliveryMode1String = desc.getAttribute("DELIVERYMODE");
		String priority1String = desc.getAttribute("PRIORITY");
		Date deadline = getDescriptor().getDeadline();
		if (deliveryMode1String != null) {
			deliveryMode1 = new Integer(deliveryMode1String).intValue();
		}
		if (priority1String != null) {
			priority1 = new Integer(priority1String).intValue();
		}
		if (deadline != null) {
			msToDeadline1 = deadline.getTime() - now;
		}
		// Score = 1000*mode + 100*priority + 10/msToDeadline. A PERSISTENT (2) message at priority
		// 4 that is 100 ms from its deadline scores 2000+400+0.1 = 2400.1, while a NON_PERSISTENT
		// (1) message at priority 9 scores 1900. Priority adds at most 900, so delivery mode
		// decides first; a future deadline adds at most 10, so it only separates messages of equal
		// priority.
		final Float score1 = (1000*deliveryMode1) + (100*priority1) + (10.0F * (new Float(1.0F) / msToDeadline1));

		int deliveryMode2 = javax.jms.DeliveryMode.NON_PERSISTENT;
		int priority2 = 0;
		long msToDeadline2 = Long.MAX_VALUE;
		desc = o.getDescriptor();
		String deliveryMode2String = desc.getAttribute("DELIVERYMODE");
		String priority2String = desc.getAttribute("PRIORITY");
		deadline = desc.getDeadline();
		if (deliveryMode2String != null) {
			deliveryMode2 = new Integer(deliveryMode2String).intValue();
		}
		if (priority2String != null) {
			priority2 = new Integer(priority2String).intValue();
		}
		if (deadline != null) {
			msToDeadline2 = deadline.getTime() - now;
		}
		// The other message is scored the same way, but from its own descriptor.
		final Float score2 = (1000*deliveryMode2) + (100*priority2) + (10.0F * (new Float(1.0F) / msToDeadline2));

		// The higher score compares greater, so an ascending sort puts persistent, high-priority,
		// near-deadline messages last.
		return score1.compareTo(score2);
	}

	/**
	 * Only the descriptor and the payload are written, in that order; this class's own fields,
	 * such as session and correlationId, are not.
	 */
	private void writeObject(final ObjectOutputStream out) throws IOException {
		out.writeObject(getDescriptor());
		out.writeObject(getPayload());
	}

	/**
	 * Reads in the same order writeObject wrote, descriptor first and payload second.
	 */
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		final Descriptor desc = (Descriptor)in.readObject();
		final byte[] payload = (byte[])in.readObject();
		setDescriptor(desc);
		setPayload(payload);
	}


	/**
	 * Sets two typed properties and a payload, then prints them through the base type. The byte
	 * array prints as its type and hash, not as text.
	 */
	public static void main(final String[] args){
		try{
			final Message msg = new Message();
			msg.setBooleanProperty("locked", true);
			msg.setStringProperty("SEQ", "First");
			msg.setPayload("A message".getBytes());
			final casa.dodwan.message.Message msg2 = msg;
			System.out.println(msg2.getDescriptor());
			System.out.println(msg2.getPayload());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
