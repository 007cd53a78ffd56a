package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Verbosity;

import java.util.Date;

/**
 * <p>
 * An <code>MessageScheduler</code> is a particular class of sink for 
 * descriptor elements.
 * </p>
 * <p>
 * The role of an MessageScheduler consists on scheduling the messages
 * that are stored in the cache for their ulterior
 * periodic publication,
 * and for their lifetime management.
 * </p>
 * <p>
 * For each element received,
 * a periodic task is scheduled if the descriptor has a period,
 * and a termination is scheduled if it has a lifetime or a deadline.
 * </p>
 * 
 */
public class MessageScheduler implements Sink<Descriptor> {

	/**
	 * Document and/or descriptor periodic scheduling facility
	 */
	public PeriodicityManager periodicityManager;
	
	
	/**
	 * Document persistence facility
	 */
	public PersistenceManager persistenceManager;
	

	/**
	 * Verbosity for DEBUG
	 */
	public Verbosity verbosity = new Verbosity();

	
	/**
	 * Constructor
	 * 
	 * @param persistenceMgr The persistence manager
	 * @param periodicityMgr The periodicity manager
	 */
	public MessageScheduler(
		PersistenceManager persistenceMgr,
		PeriodicityManager periodicityMgr) {
		
		persistenceManager = persistenceMgr;
		periodicityManager =periodicityMgr;
	}


	/**
	 * Cancel a document that was currently scheduled
	 * 
	 * @param key The key of the document to cancel
	 */
	public void cancel(String key) {
		if (verbosity.isEnabled())
			System.out.println("DocumentScheduler.cancel('" + key + "')");
		
		periodicityManager.cancel(key);
		persistenceManager.cancel(key);
	}
	
	
	/**
	 * Stops all the managed tasks.
	 */
	public void clear() {
		if (verbosity.isEnabled())
			System.out.println("DocumentScheduler.clear()");
		
		periodicityManager.clear();
		persistenceManager.clear();
	}
	
	
	/**
	 * The document's descriptor is read for the
	 * period/frequency, and a task is scheduled.
	 * 
	 * @param desc The descriptor currently scheduled
	 */
	private void schedulePeriodicity(Descriptor desc) throws Exception {
		String key = desc.getDocumentId();

		if (verbosity.isEnabled())
			System.out.println("DocumentScheduler.schedulePeriodicity('" + key + "')");
		
		// All descriptors should now have a key
		if (key == null) 
			throw new Exception("DocumentScheduler.schedulePeriodicity(Document): " +
				"abort (this document has no key)");
		
		long period = desc.getPeriod();
		if (period == -1) {
			if (verbosity.isEnabled())
				System.out.println("  This document requires no periodic transmission");
			return;
		}

		// Schedule a new document scheduler task
		periodicityManager.schedule(key, period);
		if (verbosity.isEnabled())
			System.out.println("  This document will be sent every " + 
				DataFormatting.to_hh_mm_ss(period) + " (hh:mm:ss)");
	}


	/**
	 * The document's persistence information is extracted from
	 * the descriptor. This consist of reading a deadline or a lifespan.
	 * A task for terminating the document is scheduled.
	 * 
	 * @param desc The descriptor currently scheduled
	 */
	private void schedulePersistence(Descriptor desc) throws Exception {		
		String key = desc.getDocumentId();

		if (verbosity.isEnabled())
			System.out.println("DocumentScheduler.schedulePersistence('" + key + "')");
		
		// All descriptors should now have a key
		if (key == null) 
			throw new Exception("DocumentScheduler.schedulePersistence(Document): " +
				"abort (this document has no key)");

		// Check whether the document has duration attribute
		long delay = desc.getLifetime();
		if (delay != -1) {
			persistenceManager.schedule(key, delay);
			if (verbosity.isEnabled())
				System.out.println("  This document will be terminated in " + 
					DataFormatting.to_hh_mm_ss(delay) + " (hh:mm:ss)");
			return;
		}

		// Check whether the document has a termination time
		Date deadline = desc.getDeadline();
		if (deadline != null) {
			persistenceManager.schedule(key, deadline);
			if (verbosity.isEnabled())
				System.out.println("  This document will be terminated on " + deadline);
			return;
		}
		
		if (verbosity.isEnabled())
			System.out.println("  This document requires no termination");
	}
	

	/**
	 * Store periodic information from the descriptor
	 * 
	 * @param desc The descriptor object from which scheduling 
	 * information is extracted
	 */
	@Override
	public void write(Descriptor desc) throws Exception {
		if (verbosity.isEnabled()) { 
			String key = desc.getDocumentId();
			System.out.println("DocumentScheduler.write('" + key + "')");
		}
		
		schedulePeriodicity(desc); // Deal with periodic transmissions
		schedulePersistence(desc); // Deal with document deletion
	}
}
