/*
 * Receives messages for one JMS Topic or Queue destination on top of the Dodwan publish/subscribe
 * service. The constructor turns the optional selector into a Descriptor of attributes plus
 * DESTINATION_ID and DESTINATION_TYPE, and leaves the consumer stopped until start() is called.
 * Each receive registers a receiver descriptor with the shared Monitor under this consumer's
 * cacheID. It then waits on myLock until a file named by cacheID exists under monitor/answer or
 * the deadline passes, and fetches the result with monitor.getAnswer. Queue receives also publish
 * a QUEUE_RECEIVER registration, and the closed and stoped flags gate all three receive methods.
 */
package casa.joms;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.StringGenerator;
import casa.dodwan.util.SystemEnvironment;
import casa.joms.monitor.Monitor;
import casa.joms.monitor.MonitorSingleton;
import casa.joms.utile.DodwanSingleton;
import casa.joms.utile.MyProcess;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;

public class MessageConsumer implements javax.jms.MessageConsumer{
	

	protected Monitor monitor = null;
	/**
	 * Taken from session.closed at construction; close() sets it to true, after which most methods
	 * throw.
	 */
	protected Boolean closed = null;
	/**
	 * True from construction until start(); while it is true, every receive method throws.
	 */
	protected Boolean stoped = null;
	protected Destination dest = null;
	protected String messageSelector;
	protected Boolean noLocal = null;
	protected String subscriberName = null;
	protected Dodwan dodwan = null;
	/**
	 * Match attributes for this consumer; registerInQueue adds its attributes to this same object,
	 * so later receives carry them too.
	 */
	private Descriptor desc= null;
	protected Session session=null;
	protected MyProcess myProcess = null;
	/**
	 * Random per consumer; keys this consumer's entries in the monitor and names its answer file
	 * monitor/answer/<cacheID>.
	 */
	protected String cacheID = null;
	/**
	 * Handed to the monitor on each receive; both wait loops block on this object.
	 */
	protected Object myLock = null;
	/**
	 * Used as RID and as the UNSUBSCRIBE value; starts as the caller's subscriberName, possibly
	 * null, and a queue receive fills in a random one if it is still null.
	 */
	protected String id = null;
			

	//Builds a descriptor from a selector of the form attribute=value,attribute=value,...
	private Descriptor selectorDescriptor(String messageSelector) throws JMSException{
		Descriptor tdesc = new Descriptor();
		try{
			// Example: "color=red,size=2" gives color→red and size→2. A pair without a value, or
			// an empty selector, makes attrValue[1] throw; the catch prints the expected form, and
			// pairs parsed before that stay in the returned descriptor. Parts after a second '='
			// are ignored.
			String[] attrList = messageSelector.split(",");
			for(int i = 0 ; i < attrList.length ; i++ ){
				String[] attrValue = attrList[i].split("=");
				tdesc.setAttribute(attrValue[0], attrValue[1]);
			}
		}
		catch(Exception e){
			System.out.print("The form of the selector is: Attribute=value,attribute=value,... ");
			System.out.println(e.getMessage());
		}
		return tdesc;
	}
	public MessageConsumer() {
	}
	public MessageConsumer(Session session,Destination dest,String messageSelector,String subscriberName,boolean noLocal) {
		StringGenerator strGen = StringGenerator.getGenerator();
		this.session = session;
		myProcess = new MyProcess(this.session);
		myLock = new Object();
		this.dest = dest;
		this.noLocal = noLocal;
		closed = session.closed;
		dodwan = DodwanSingleton.getDodwan();	 
		monitor = MonitorSingleton.getInstance();
		cacheID=new StringGenerator().newString();
		// id keeps the caller's value, null included, while subscriberName gets a generated one
		// when none is given.
		id = subscriberName;
		if(subscriberName == null){
			this.subscriberName = strGen.newString();
		}else{
			this.subscriberName = subscriberName;
		}
		// stop() runs first so receive throws until start() is called; if the session is already
		// closed, stop() throws, the catch only prints it and desc stays null.
		try{
			//the consumer is stoped at it's creation
			stop();
			//desc, creation
			if(messageSelector != null){
				this.messageSelector = messageSelector;
				desc = selectorDescriptor(messageSelector);
			}else{
				desc = new Descriptor();
			}
			//Attributes for Topic and Queue
			desc.setAttribute("DESTINATION_ID", dest.getDestId());
			// Both destination attributes are set after the selector's, so a selector key with
			// either name is overwritten.
			desc.setAttribute("DESTINATION_TYPE", dest.getType());
			Iterator<Map.Entry<String, String>> x = desc.getEntrySet().iterator();
			while(x.hasNext()){
				System.out.println(x.next().toString());
			}
		}catch(Exception e){
			System.out.println(e);
		}
	}	
	//REGISTRATE IN THE QUEUE
	private void registerInQueue(){
		// Publishes desc itself, tagged QUEUE_RECEIVER with the selector (SUPER=* when none) and
		// RID, as a cachable message from this host. Failures are only printed, so receive goes on
		// to wait for an answer anyway.
		try{
			//Send a message with the Selector
			casa.dodwan.message.Message message  = new casa.dodwan.message.Message();
			desc.setAttribute("cachable", "true");
			desc.setUniqueDocumentId();
			desc.setSource(SystemEnvironment.host);
			desc.setAttribute("JMS_GENERAL", "QUEUE_RECEIVER");
				if(messageSelector != null)
				desc.setAttribute("SELECTOR", messageSelector);
				else
				desc.setAttribute("SELECTOR","SUPER=*");
			//register the id of the receiver
				desc.setAttribute("RID",id);
			Iterator<Map.Entry<String, String>> x = desc.getEntrySet().iterator();
			while(x.hasNext()){
				System.out.println(x.next().toString());
			}
			message.setDescriptor(desc);
			message.setPayload(new String("JMS_GENERAL").getBytes());
			dodwan.pubSubService.publish(message);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * UNSUBSCRIBE FROM THE QUEUE
	 * 
	 * @throws JMSException
	 */
	public void unsubscribeFromQueue()throws JMSException{
		// Removes subscription id locally, then publishes a QUEUE_UNSUBSCRIBE notice naming id; a
		// fresh descriptor is used, so desc is left as it was. Any failure is rethrown as a
		// JMSException.
		if (!closed){
			try{
				Descriptor desc = new Descriptor();
				desc.setAttribute("cachable", "true");
				desc.setUniqueDocumentId();
				desc.setSource(SystemEnvironment.host);
				desc.setAttribute("DESTINATION_ID", dest.getDestId());
				desc.setAttribute("DESTINATION_TYPE", dest.getType());
				desc.setAttribute("JMS_GENERAL", "QUEUE_UNSUBSCRIBE");
				casa.dodwan.message.Message message  = new casa.dodwan.message.Message();
				desc.setAttribute("UNSUBSCRIBE", id);
				message.setDescriptor(desc);
				message.setPayload(new String("JMS_GENERAL").getBytes());
				//remove from the local dodwan
				dodwan.pubSubService.removeSubscription(id);
				//remove from the others
				dodwan.pubSubService.publish(message);
			}catch(Exception e){	
				e.printStackTrace();
				throw new JMSException("Could not unsubscribe: " + e);
			}
		}
		else
		throw new JMSException("Message Consumer is closed");
	}
	/**
	 * Only sets the flag; calling it again changes nothing.
	 */
	public void close() throws JMSException {
		closed=true;	
	}

	/**
	 * Delegates to the session; this class keeps no listener of its own, and setMessageListener
	 * delegates the same way.
	 */
	public javax.jms.MessageListener getMessageListener() throws JMSException {
		//return SessionListener
		return session.getMessageListener();
	}


	public String getMessageSelector() throws JMSException {
		if(!closed){
			return this.messageSelector;
		}
		else throw new JMSException("Message Consumer is closed");
	}


	public javax.jms.Message receive() throws JMSException{

		if(!closed && !stoped){
			// Long.MAX_VALUE makes the deadline overflow, which both branches of receive(long)
			// treat as waiting with no limit.
			return receive(Long.MAX_VALUE);
		}
		else if(stoped) throw new JMSException("Message Consumer is temporarely stoped, please use Connection.start()");
		else throw new JMSException("Message Consumer is closed");
	}


	public javax.jms.Message receive(long timeout) throws JMSException {
		if(!closed && !stoped){
			try {
				//Process of the consumer	
				System.out.println(myProcess);
				// noLocal is applied on every call; the queue branch turns it off again further
				// down.
				myProcess.setNoLocal(noLocal);
				// Topic: a suspended Dodwan is enabled first, then the monitor gets desc to match
				// against and a copy without SELECTOR for Dodwan, both under cacheID and the
				// destination id.
				if(dest instanceof Topic){ 
					if(dodwan.isSuspended())
						dodwan.enable();
					System.out.println();
					System.out.println("Waiting for these attributes");
					Iterator<Map.Entry<String, String>> x = desc.getEntrySet().iterator();
					while(x.hasNext()){
						System.out.println(x.next().toString());
					}
					System.out.println("...");
					//Topic Process: add the descriptor with the lock in the monitor
					Descriptor dodwanDescriptor = new Descriptor(desc);
					dodwanDescriptor.removeAttribute("SELECTOR");
					try {
						monitor.addReceiverDescriptor(cacheID, dest.getDestId(), desc, dodwanDescriptor, myLock, myProcess);
					} catch (Exception e2) {
						e2.printStackTrace();
						throw new JMSException("Could not register the receiver: " + e2);
					}
					File answerFile = new File("monitor","answer");
					File answer = new File(answerFile,cacheID);
					javax.jms.Message msg = null;
					// A timeout of 0, or one past the clock's range such as Long.MAX_VALUE, waits for ever.
					long end = System.currentTimeMillis() + timeout;
					// Example: receiveNoWait passes -1, so end is one millisecond in the past, the
					// loop never runs and getAnswer is called at once.
					if(timeout == 0 || end < 0) end = Long.MAX_VALUE;
					synchronized(myLock){
						// The file is checked again after each wake-up, so an early notify on
						// myLock just waits again for the time left. Math.max(1, …) keeps the
						// argument positive: wait(0) would block with no limit and a negative
						// value throws, both possible if the clock passes end between the check
						// and the call.
						while(!answer.exists() && end > System.currentTimeMillis()){
							System.out.println("Waiting");
							myLock.wait(Math.max(1, end - System.currentTimeMillis()));
							System.out.println("Noooooooo Waiting");
						}
					}

					try {
						// Reached on timeout as well; if getAnswer throws, the trace is printed
						// and null is returned.
						msg = monitor.getAnswer(cacheID);
						return msg;
					} catch (Exception e1) {
						e1.printStackTrace();
						return msg;
					}

				}
				// Queue: the monitor gets a pattern waiting for ID=id and ANSWER=destination id,
				// and Dodwan a copy without ID, registered under the destination id with "a"
				// appended.
				if(dest instanceof Queue){
					// A wait for ever (Long.MAX_VALUE) overflows into a past deadline: the registration then has none.
					long deadline = System.currentTimeMillis() + timeout;
					// The deadline travels in desc with the queue registration; a timeout of 5000
					// puts it five seconds ahead, and -1 from receiveNoWait puts it one
					// millisecond in the past.
					desc.setDeadline(deadline < 0 ? null : new Date(deadline));
					System.out.println(id+"\n\n\n");
					Descriptor pattern = new Descriptor();
					// id is fixed here before the pattern and registerInQueue use it, so the RID
					// published matches the ID awaited.
					if(id== null)
						id = new StringGenerator().newString();
					pattern.setAttribute("ID", id);
					pattern.setAttribute("ANSWER", dest.getDestId());
					System.out.println("Waiting for these attributes:");
					Iterator<Map.Entry<String, String>> x = pattern.getEntrySet().iterator();
					while(x.hasNext()){
						System.out.println(x.next().toString());
					}
					myProcess.setNoLocal(false);
					Descriptor dodwanDescriptor = new Descriptor(pattern);
					dodwanDescriptor.removeAttribute("ID");
					// The pattern is handed to the monitor before registerInQueue publishes, so it
					// is already in place when the registration goes out.
					try {
						monitor.addReceiverDescriptor(cacheID, dest.getDestId()+"a", pattern, dodwanDescriptor, myLock, myProcess);
					} catch (Exception e2) {
						e2.printStackTrace();
						throw new JMSException("Could not register the receiver: " + e2);
					}
					//QUEUE PROCESS: register this receiver in the queue
					registerInQueue();
				javax.jms.Message msg = null;
				File answerFile = new File("monitor","answer");
				File answer = new File(answerFile,cacheID);
				// Same rule as the topic branch: a timeout of 0 or an overflowed deadline waits
				// with no limit.
				if(timeout == 0 || deadline < 0) deadline = Long.MAX_VALUE;
				synchronized(myLock){
					while(!answer.exists() && deadline > System.currentTimeMillis()){
						System.out.println("Waiting");
						myLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
						System.out.println("Noooooooo Waiting");
					}
				}
					try {
						msg = monitor.getAnswer(cacheID);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				return msg;
				}
				// A destination that is neither Topic nor Queue gets null at once.
				return null;
			} catch (InterruptedException e) {
				// An interrupted wait returns null instead of throwing.
				System.out.println("A message has been arrived: " + e.getMessage());
				return null;
			}
		}
		else{
			if(stoped)
				throw new JMSException("Message Consumer is temporarely stoped, please use Connection.start()");
			else
				throw new JMSException("Message Consumer is closed");
		}
	}
	public javax.jms.Message receiveNoWait() throws JMSException {
		if(!closed && !stoped){
			// -1 gives a deadline already passed, so receive registers and checks for an answer
			// once without waiting.
			return receive(-1);
		}
		else if(stoped) throw new JMSException("Message Consumer is temporarely stoped, please use Connection.start()");
		else throw new JMSException("Message Consumer is closed");
	}


	public void setMessageListener(javax.jms.MessageListener listener) throws JMSException {
		session.setMessageListener(listener);
	}
	public void unsubscribeFromTopic(String topicName) throws JMSException{
		if(!closed){
			// Only Topic destinations remove the Dodwan subscription named topicName; for any
			// other destination nothing happens.
			if(this.dest instanceof Topic){
				dodwan.pubSubService.removeSubscription(topicName);
			}
		}
		else throw new JMSException("Message Consumer is closed");
	}
	public void stop() throws JMSException{
		if(!closed){
			// Only the flag changes; a receive already waiting is not woken by it.
			stoped=true;
		}
		else throw new JMSException("Message Consumer is closed");
	}
	public void start() throws JMSException{
		if(!closed){
			stoped=false;
		}
		else throw new JMSException("Message Consumer is closed");
	}
	//interrupts the process of the consumer
	public void commit() throws JMSException{
		if(closed)
			throw new JMSException("Message Consumer is closed");
		if(!session.getTransacted())
			throw new JMSException("You can only use this function in Transacted mode");
		myProcess.interrupt();
	}
	/**
	 * Replaces id, which later queue receives and unsubscribeFromQueue use as ID, RID and
	 * UNSUBSCRIBE.
	 */
	public void setMessageConsumerID(String id){
		this.id = id;
	}
	public String getMessageConsumerID(){
		return this.id;
	}
}
