package casa.dodwan.sendreceive;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Service;
import casa.dodwan.util.Sink;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A class implementing the send + receive services of Dodwan.
 */
public class SendReceiveService extends Service implements Sink<Message> {
	
	/**
	 * Pairs a subscriber's pattern with the processor that is called for each incoming message
	 * whose descriptor matches it.
	 */
	private class MessageReceiver {
		Descriptor pattern;
		Processor<Message> processor;
		public MessageReceiver(Descriptor pattern, Processor<Message> processor) {
			this.pattern = pattern;
			this.processor = processor;
		}
	}

	
    /**
     * A map for storing clients with the pattern to be matched
     * and the processor used to process the received message.
     */
    private Map<String, MessageReceiver> map_ = new HashMap<String, MessageReceiver>();

    /**
     * The socket used to send the document.
     */
    private Sink<Message> sink_ = null;
    
    /**
     * Constructor.
     */
    public SendReceiveService(Sink<Message> sink) throws Exception {
        // The service starts suspended, so send() and write() drop everything until resume() is
        // called. Calling super here skips this class's enabled check.
        super.suspend();
        sink_ = sink;
    }

	/**
	 * Adds an entity on whose behalf this SendReceive Service handles receive requests:
	 * the first argument is an identifier for this entity, 
	 * the second argument is the actual pattern supplied, 
	 * the third argument is the Processor to inform when documents are received for this entity
	 * 
	 * @param key 		an identifier for the entity performing this receive request
	 * @param pattern 	the pattern used in this request
	 * @param processor	the Processor to inform when documents are received
	 */
    public void addSubscription(String key, Descriptor pattern, Processor<Message> processor) {
    	// A key that is already registered keeps its first pattern and processor; the new
    	// subscription is dropped, not replaced.
    	if (map_.containsKey(key)) {
    		System.out.println("The key " + key +", is already registered.");
    		return;
    	}
        if (verbosity.isEnabled()) {
            System.out.println("SendReceiveService.addSubscriber(" + key + ", " + pattern + ", " + processor +")");
        }
        
        MessageReceiver receiver = new MessageReceiver(pattern, processor);
        map_.put(key, receiver);
    }
    
    /**
     * Removes a given subscription.
     * @see #addSubscription(String, Descriptor, Processor)
     * 
     * @param key the client to unregister
     */
    public void removeSubscription(String key) {
    	if (verbosity.isEnabled()) {
    		System.out.println("SendReceiveService.removeSubscription(" + key + ")");
    	}
    	map_.remove(key);
    }
    
    /**
     * Sends a document to the network (implemented by the transmission service). 
     * The document must have been constructed by the sending service or an entity that 
     * wants this service to send the document on its behalf.
     * 
     * @param message the document to send onto the network.
     * 
     */
    public void send(Message message) throws Exception {
        if (verbosity.isEnabled()) {
            System.out.println("SendReceiveService.send()");
        }
        // While suspended, outgoing messages are discarded, not queued for later.
        if (isSuspended()) {
            if (verbosity.isEnabled()) 
                System.out.println("  This service is suspended. Aborting...");
            return;
        }

        // A limit of zero or less means no limit. With a limit of 1000, a 1001-byte payload is
        // discarded and a 1000-byte payload is sent.
        int max_payload = DodwanEnvironment.getInstance().max_payload_size;
        if (max_payload > 0 && message.getPayload().length > max_payload) {
        	System.out.println("SendReceiveService.send(msg): discarding message because its payload is too long (" + message.getPayload().length + " > max="+max_payload+")");
        	return;
        }
        
        Logger.log("sendreceive", "> id="+message.getDescriptor().getDocumentId()+")");
            
        sink_.write(message);

    }

	/**
	 * Returns the identifiers of the entities that have active subscriptions
	 * @return set of entity identifiers
	 */
	public Set<String> getKeys() {
		// This is the map's live key view, so it follows later add and remove calls. Removing a
		// key through it removes that subscription.
		return map_.keySet();
	}
	
	/**
	 * To be implemented...
	 */
	public Console console() {
		// To be defined !
		return null;
	}
    
    /**
     * Resumes this service.
     */
    public void resume() {
        if (verbosity.isEnabled()) {
            System.out.println("SendReceiveService.resume()");
        }
        // Resuming only takes effect when the service is enabled; a disabled service stays
        // suspended.
        if (isEnabled()) {
            super.resume();
        } else {
            if (verbosity.isEnabled()) {
                System.out.println("  Failure: this service is disabled");
            }
        }
    }

    /**
     * Sets the level of verbosity.
     * @param level the new level of verbosity (0 means quiet)
     */
    public void setVerbosity(int level) {
        // Any non-zero level, including a negative one, enables verbosity. The level itself is not
        // stored.
        switch (level) {
            case 0: {
                verbosity.disable();
                break;
            }
            default: {
                verbosity.enable();
                break;
            }
        }
        System.out.println("SendReceiveService.setVerbosity(" + level + ")");
    }

    /**
     * Suspends this service.
     */
    public void suspend() {
        if (verbosity.isEnabled()) {
            System.out.println("SendReceiveService.suspend()");
        }
        // Suspending a disabled service changes nothing.
        if (this.isEnabled()) {
            super.suspend();
        }
        else {
            if (verbosity.isEnabled()) {
                System.out.println("  Failure: this service is disabled");
            }
        }
    }
    
    /**
     * Notifies the service that a message has been received by the 
     * transmission service. This message will be processed by the sndrcv
     * service and thus sent to the subscribed users.
     */
	public void write(Message message) throws Exception {
		Descriptor desc = message.getDescriptor();
	
        if (verbosity.isEnabled()) {
            System.out.println("SendReceiveService.write('" + desc.getKey() + "')");
        }
        // Incoming messages that arrive while suspended are dropped and never delivered later.
        if (isSuspended()) {
            if (verbosity.isEnabled()) 
                System.out.println("  This service is suspended. Aborting...");
            return;
        }
        @SuppressWarnings("unused")
        String serviceType = desc.getServiceType();
        
        // Every matching subscriber gets the message, so one message can reach several processors,
        // in HashMap order. If a processor throws, the remaining subscribers are skipped and the
        // exception reaches the caller.
        for (MessageReceiver recv : map_.values()) {
			boolean match = desc.matches(recv.pattern);

			if (match)
				recv.processor.process(message);
        }
	}

}
