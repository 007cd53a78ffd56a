package casa.joms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;

public class ObjectMessage extends Message  implements javax.jms.ObjectMessage{
	private static final long serialVersionUID = 1L;
	//Constructor
	public ObjectMessage(){
		try{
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
			obj = objectInputStream.readObject();
		}
		catch(Exception e){
			System.out.println(e);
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
			objectOutputStream.flush();
			setPayload(out.toByteArray());
			out.close();
			objectOutputStream.close();
		}
		catch(Exception e){
			System.out.println(e);
		}
	}
}
