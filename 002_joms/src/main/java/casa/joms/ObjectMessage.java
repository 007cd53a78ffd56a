/*
 * Carries one Serializable object as a JMS message body, stored as Java-serialized bytes in the
 * inherited payload. setObject serializes the object into the payload unless the message is
 * read-only, and getObject deserializes the payload through FILTER, so only classes that pass it
 * can be rebuilt. Either direction reports failure as a JMSException.
 */
package casa.joms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;

public class ObjectMessage extends Message  implements javax.jms.ObjectMessage{
	private static final long serialVersionUID = 1L;
	/** What a body read from another node may hold: the JDK's collections and this project's classes */
	static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter("maxdepth=20;java.lang.*;java.util.**;casa.**;!*");
	//Constructor
	public ObjectMessage(){
		try{
			// Every instance is marked with JMS type OBJECT; a failure here is only printed.
			this.setJMSType("OBJECT");
		}
		catch(Exception e){
			System.out.println(e);
		}
	}
	public Serializable getObject() throws JMSException {
		//returns the obj
		Object obj = null;
		try{
			ByteArrayInputStream in = new ByteArrayInputStream(getPayload());
			ObjectInputStream objectInputStream = new ObjectInputStream(in);
			// The filter has to be set before readObject; it caps the object graph at depth 20 and
			// accepts only classes in java.lang, java.util and its subpackages, and casa packages,
			// so any other class makes readObject throw and the catch turns that into a
			// JMSException.
			objectInputStream.setObjectInputFilter(FILTER);
			obj = objectInputStream.readObject();
		}
		catch(Exception e){
			System.out.println(e);
			throw new JMSException("Could not read the object: " + e);
		}
		return (Serializable) obj;
	}
	public void setObject(Serializable object) throws JMSException {
		//setting message's body
		if(getReadOnly()){
			throw new JMSException("It is read-only message");
		}
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
			objectOutputStream.writeObject(object);
			out.flush();
			// ObjectOutputStream buffers its output, so it is flushed before toByteArray copies
			// the bytes; otherwise the payload could be cut short.
			objectOutputStream.flush();
			setPayload(out.toByteArray());
			out.close();
			objectOutputStream.close();
		}
		catch(Exception e){
			System.out.println(e);
			// An object that cannot be serialized, such as one holding a field whose class is not
			// Serializable, ends up here as a MessageFormatException.
			throw new javax.jms.MessageFormatException("Could not write the object: " + e);
		}
	}
}
