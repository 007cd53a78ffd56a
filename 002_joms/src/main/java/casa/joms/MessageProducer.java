/*
 * Sends JMS messages as Dodwan publications to a Topic or Queue destination. send stamps the JMS
 * headers, turns the time to live into a descriptor deadline, marks the descriptor cachable and
 * sets this host as its source. In a non-transacted session each message is published at once,
 * recorded in the session's msgList and acknowledged under AUTO_ACKNOWLEDGE. In a transacted
 * session it is held in commitMsgList until commit publishes the held messages, and clear empties
 * that list. Once closed, the getters, setters and sends throw JMSException.
 */
package casa.joms;

import casa.dodwan.run.Dodwan;
import casa.dodwan.util.SystemEnvironment;
import casa.joms.utile.DodwanSingleton;

import java.util.ArrayList;
import java.util.Date;

import javax.jms.JMSException;

public class MessageProducer implements javax.jms.MessageProducer {
	protected Boolean closed = null;
	protected Boolean isQueue= null;
	private Destination dest= null;
	private int deliveryMode;
	private int priority;
	/**
	 * Milliseconds; send turns it into a deadline counted from the moment of sending.
	 */
	private long timeToLive;
	private boolean messageIDDisabled = false;
	private boolean messageTimestampDisabled = false;
	private Dodwan dodwan = null;
	private Session session;
	//For Commit
	private ArrayList<casa.dodwan.message.Message> commitMsgList = null;
	//Constructor
	public MessageProducer(){}
	//Constructor
	public MessageProducer(Session session,Destination dest) {
		this.session = session;
		this.dest = dest;
		// A copy of the session's closed flag; close() here changes only this producer's field.
		this.closed = session.closed;
		this.isQueue = false;
		this.deliveryMode = javax.jms.DeliveryMode.PERSISTENT;
		this.priority = javax.jms.Message.DEFAULT_PRIORITY;
		// Default time to live: 15 × 60 × 1000 = 900000 ms, fifteen minutes.
		this.timeToLive = 15L*60L*1000L;
		try{
			// commitMsgList exists only for transacted sessions; commit and clear work on it.
			if ( session.getTransacted() ) {
				this.commitMsgList = new ArrayList<casa.dodwan.message.Message>();
			}
			dodwan = DodwanSingleton.getDodwan();	 
		}catch(Exception e){
			System.out.println(e);
		}
	}
	public void close() throws JMSException {
		if (!closed){
		closed=true;
		}
	}
	public int getDeliveryMode() throws JMSException {
		if(!closed)
			return deliveryMode;
		else throw new JMSException("Message Producer is closed");
	}
	public javax.jms.Destination getDestination() throws JMSException {
		if(!closed)
			return this.dest;
		else throw new JMSException("Message Producer is closed");
	}
	public boolean getDisableMessageID() throws JMSException {
		if(!closed)
			return this.messageIDDisabled;
		else throw new JMSException("Message Producer is closed");
	}
	public boolean getDisableMessageTimestamp() throws JMSException {
		if(!closed)
			return this.messageTimestampDisabled;
		else throw new JMSException("Message Producer is closed");
	}
	public int getPriority() throws JMSException {
		if(!closed)
			return this.priority;
		else throw new JMSException("Message Producer is closed");
	}
	public long getTimeToLive() throws JMSException {
		if(!closed)
			return this.timeToLive;
		else throw new JMSException("Message Producer is closed");
	}
	public void send( javax.jms.Message message) throws JMSException {
		if(!closed)
			send(this.dest,message,this.deliveryMode,this.priority,this.timeToLive);
		else throw new JMSException("Message Producer is closed");
	}


	public void send(javax.jms.Destination destination, javax.jms.Message message) throws JMSException {
		if(!closed)
			send(destination,message,this.deliveryMode,this.priority,this.timeToLive);
		else throw new JMSException("Message Producer is closed");
	}


	public void send(javax.jms.Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		if(!closed)
			send(this.dest,message,deliveryMode,priority,timeToLive);
		else throw new JMSException("Message Producer is closed");
	}
	public void send(javax.jms.Destination destination,
			javax.jms.Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		if(!closed){
			try{
				// Dodwan is woken if suspended before anything is published.
				if(dodwan.isSuspended())
					dodwan.enable();
				/*the delivery mode, priority, message ID, and timestamp that a client sets with the send method 
				override what has been specified by the producer’s setDeliveryMode, setPriority, setDisableMessageID, and setDisableMessageTimestamp methods.
				 */
				if(destination != null)
					message.setJMSDestination(destination);
				// A null destination leaves the message's own destination header as it was; the
				// mode and priority given to this call are written to the message, not the
				// producer's stored defaults.
				message.setJMSDeliveryMode(deliveryMode);
				message.setJMSPriority(priority);
				if(!this.messageTimestampDisabled)
					message.setJMSTimestamp(System.currentTimeMillis());
				// Only messages that are Dodwan Message instances can be sent; any other JMS
				// Message fails this cast and comes out as a JMSException.
				casa.dodwan.message.Message msg = (casa.dodwan.message.Message) message;
				// Example: a time to live of 900000 ms sent at time t gives the deadline t + 15
				// minutes; zero or less is refused, and the catch passes that JMSException on
				// unchanged.
				if(timeToLive > 0)
					//Set the deadline here
				msg.getDescriptor().setDeadline(new Date(System.currentTimeMillis() + timeToLive));
				else throw new JMSException("Time to live is not properly set");
				//Set cache to true
				msg.getDescriptor().setAttribute("cachable", "true");
				// A message that already has a key keeps its document id.
				if(!this.messageIDDisabled && msg.getKey() == null){
					msg.getDescriptor().setUniqueDocumentId();
				}
				msg.getDescriptor().setSource(SystemEnvironment.host);
				System.out.println(msg.getDescriptor());
				// Non-transacted: the message goes into session.msgList before publishing, then is
				// acknowledged straight away only in AUTO_ACKNOWLEDGE mode. Transacted: it is only
				// queued, and nothing reaches Dodwan until commit.
				if(!session.getTransacted()){
						session.msgList.add(msg);
						
						dodwan.pubSubService.publish(msg);
						System.out.println("SENDED");
					if ( session.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE ) {
						session.acknowledge(msg);
					}
				}
				else{
					commitMsgList.add(msg);
				}
			}
			catch(Exception e){
				System.out.println(e);
				throw e instanceof JMSException ? (JMSException) e : new JMSException("Could not send the message: " + e);
			}
		}
		else throw new JMSException("Message Producer is closed");
	}

	public void commit() throws JMSException {
		//publishes the messages of the commit list
		try{
			// Both checks throw inside the try; the catch passes a JMSException through as it is
			// and wraps anything else.
			if ( closed ) {
				throw new JMSException("Message Producer is closed");
			}
			if ( !session.getTransacted() ) {
				throw new JMSException("You can only use this function in Transacted mode");	
			}
			System.out.println("Msg n° "+commitMsgList.size());
			// Publishes in the order the messages were sent; the list is not emptied here, so a
			// second commit publishes the same messages again unless clear() runs in between.
			for (int i = 0; i < commitMsgList.size(); i++) {
				casa.dodwan.message.Message msg = commitMsgList.get(i);
				System.out.println(msg.getKey());
				dodwan.pubSubService.publish(msg);
			}
		}catch(Exception e){
			System.out.println(e);
			throw e instanceof JMSException ? (JMSException) e : new JMSException("Could not publish the messages: " + e);
		}
	}
	public void clear(){
		commitMsgList.clear();
	}
	public void setDeliveryMode(int deliveryMode) throws JMSException {
		// The mode is checked before the closed flag, so an unknown mode is reported even on a
		// closed producer.
		if(deliveryMode == javax.jms.DeliveryMode.PERSISTENT || deliveryMode == javax.jms.DeliveryMode.NON_PERSISTENT){
			if(!closed)
				this.deliveryMode = deliveryMode;
			else throw new JMSException("Message Producer is closed");
		}
		else throw new JMSException("It is not a known delivery mode");
	}
	public void setDisableMessageID(boolean value) throws JMSException {
		if(!closed)
			this.messageIDDisabled = value;
		else throw new JMSException("Message Producer is closed");
	}
	public void setDisableMessageTimestamp(boolean value)
	throws JMSException {
		if(!closed)
			this.messageTimestampDisabled = value;
		else throw new JMSException("Message Producer is closed");
	}
	public void setPriority(int defaultPriority) throws JMSException {
		if(!closed)
			this.priority = defaultPriority;
		else throw new JMSException("Message Producer is closed");
	}
	public void setTimeToLive(long timeToLive) throws JMSException {
		// Not range-checked here; a value of zero or less is refused only when send is called.
		if(!closed)
			this.timeToLive = timeToLive;
		else throw new JMSException("Message Producer is closed");
	}
}
