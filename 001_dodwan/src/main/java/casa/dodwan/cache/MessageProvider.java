package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Payload;
import casa.dodwan.message.Message;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.Logger;
import casa.dodwan.util.SendTask;
import casa.dodwan.util.Sink;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.Time;
import casa.dodwan.util.Timer;
import casa.dodwan.util.Verbosity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * A <code>MessageProvider</code> is a Sink for Message objects.
 * The role of a DocumentProvider means to respond to documents
 * requests that are received on the communication channel.
 * (<code>write(Document doc)</code>). These requests are
 * based on attributes of the document descriptors.
 * </p>
 * 
 */
public class MessageProvider implements Sink<Message> {

	/**
	 * The Cache
	 */
	private Cache cache_;
	
	
	/**
	 * (default) 0 - scheduling delay of the sending tasks
	 */
	private long postpone = 0;

	/**
	 * Set of documents that have already been sent to 
	 * requesting hosts.
	 */
	private Set<String> sentKeys_  = new HashSet<String>();
	
	
	/**
	 * The underlying transmission service
	 */
	private TransmissionService transmissionService_;


	/**
	 * Verbosity for DEBUG
	 */
	public Verbosity verbosity = new Verbosity();
	
	
	/**
	 * Constructor
	 * 
	 * @param t The underlying transmission service
	 * @param cache The cache where documents will be received.
	 */
	public MessageProvider(TransmissionService t, Cache cache) {
		transmissionService_ = t;
		cache_ = cache;
	}
	
	
	/**
	 * Process a documents request.
	 */
	public void processRequest(Message doc) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("MessageProvider.processRequest(doc)");

		/*
		 * Retrieve request info
		 */
		String missingIds = doc.getDescriptor().
			getAttribute("_dids");
		String cancelledIds = doc.getDescriptor().
			getAttribute("_cids");
		String announcedIds = doc.getDescriptor().
			getAttribute("_aids");
		Set<String> requestedKeys = new HashSet<String>();

		for (String key : missingIds.split(","))
			requestedKeys.add(key);
		
		// Log file
		Logger.log("request", "< host=" + doc.getDescriptor().getSource() + 
			",dids=[" + missingIds + "],cids=[" +
			cancelledIds + "],aids=[" + announcedIds + "]");

		for (String key : cancelledIds.split(","))
			cache_.cancel(key);
		
		// Remove all the documents that have already been sent
		requestedKeys.removeAll(sentKeys_);
		
		// Remove all the unknown or cancelled documents from the request
		for (Iterator<String> it = requestedKeys.iterator() ; it.hasNext() ; ) {
			String key = it.next();
			Descriptor desc = cache_.getDescriptor(key);
			
			if (desc == null)
				it.remove();
			else {
				String status = desc.getAttribute("_cancelled");
				if (status != null && status.equals("true"))
					it.remove();
			}
		}
		
		if (requestedKeys.isEmpty()) {
			if (verbosity.isEnabled())
				System.out.println("  Abort: all requested documents " +
					"are unknown or have been cancelled");
			return;
		}

		sendDocuments(requestedKeys);
	}
	

	/**
	 * Reset the receiver
	 */
	public void reset() {
		sentKeys_.clear();
	}
	
	
	/**
	 * Send the documents that are stored in cache
	 * and whose key is in <code>keys</code>. The documents
	 * are sent on the communication channel.
	 * A small delay is introduced between two consecutive
	 * documents that are sent.
	 * 
	 * @param keys The keys of the requested documents
	 */
	public void sendDocuments(Set<String> keys) throws Exception {
		if (verbosity.isEnabled()) {
			System.out.print("MessageProvider.sendDocuments([ ");
			for (String key : keys)
				System.out.print(key + " ");
			System.out.println("])");
		}
		
		Timer timer = Time.timer();
		long delay = 0;
		
		for (String key : keys) {
			Descriptor desc = cache_.getDescriptor(key);
			Payload payload = cache_.getPayload(key);
			byte[] bytes = (payload == null) ? null : payload.getBytes();
			if (desc != null && bytes != null) {
				Message message = new Message(desc, bytes);
				if (verbosity.isEnabled())
					System.out.println("  Sending document '" + key + "'");
				Logger.log("provide", "> " + key);
				
				if ((delay + postpone) == 0)
					transmissionService_.loop.write(message);
				else {
					SendTask<Message> task = new SendTask<Message>(transmissionService_.loop, message);
					timer.schedule(task, postpone + delay);
				}
				delay += DodwanEnvironment.getInstance().inter_message_delay;
				
				// Register that the document has been sent in order to avoid ulterior multiple share
				sentKeys_.add(key);
			}
		}
	}
	

	/**
	 * Read a message from the communication channel.
	 * Cache requests coming from other hosts, and not
	 * addressed specifically to another host, are processed.
	 * 
	 * @param message The message read from the communication channel.
	 */
	@Override
	public void write(Message message) throws Exception {
		if (verbosity.isEnabled()) {
			String key = message.getKey();
			System.out.println("MessageProvider.write('" + key + "')");
		}
		
		String serviceType = message.getDescriptor().getServiceType();
		
		if (serviceType == null || 
			! serviceType.startsWith("service/cache/request"))
			return;
		
		String source = message.getDescriptor().getSource();
		if (source != null && source.equals(SystemEnvironment.host))
			return;

		// Ignore requests specifically sent to other hosts
		String destination = message.getDescriptor().getDestination();
		if (destination != null && ! destination.equals(SystemEnvironment.host))
			return;

		try {
			processRequest(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
