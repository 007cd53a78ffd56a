package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Time;
import casa.dodwan.util.Verbosity;

import java.util.Date;

/**
 * <p>
 * An <code>MessageArchiver</code> is a Sink for Message objects.
 * The role of a DocumentArchiver resides at storing in local Cache 
 * the documents that are received on the communication channel.
 * (<code>write(Document doc)</code>).
 * </p>
 * 
 */
public class MessageArchiver implements Sink<Message> {

	/**
	 * The Cache
	 */
	protected Cache cache_;

	/**
	 * Verbosity for DEBUG
	 */
	public Verbosity verbosity = new Verbosity();
	

	/**
	 * Constructor
	 * 
	 * @param c The cache where documents will be received.
	 */
	public MessageArchiver(Cache c) {
		cache_ = c;
	}
	

	/**
	 * Write one document in the cache.
	 * 
	 * @param doc The document to write
	 */
	@Override
	public void write(Message doc) throws Exception {
		Descriptor desc = doc.getDescriptor();
		String key = desc.getDocumentId();
		
		if (verbosity.isEnabled())
			System.out.println("DocumentArchiver.write('" + key + "')");
		
		if (cache_.contains(key)) {
			if (verbosity.isEnabled())
				System.out.println("   This document is already in the cache");
			return;
		}
			
		// Check if the document is obsolete
		Date deadline = desc.getDeadline();
		if (deadline != null && deadline.getTime() < Time.currentTimeMillis()) {
			if (verbosity.isEnabled())
				System.out.println("  Discarding obsolete document");
			return;
		}

		// The document can be archived without collision
		cache_.add(doc);
	}
}
