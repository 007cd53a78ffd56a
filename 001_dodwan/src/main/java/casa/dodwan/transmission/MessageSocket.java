package casa.dodwan.transmission;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.BoundedHistory;
import casa.dodwan.util.History;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Socket;
import casa.dodwan.util.Time;

/**
 * Wraps a Socket. It stamps outgoing messages with the sending host and send time. On read it
 * drops this host's own echoes and any message whose id is already in the history.
 */
public class MessageSocket implements Socket<Message> {

	/**
	 * The wrapped Socket
	 */
	private Socket<Message> socket_;
	
	private String hostId_ = null;

	/**
	 * The history keeps track of every message coming in, to prevent
	 * duplicates
	 */
	private History<Object> history_;

	private long lastEcho_ = 0;

	/**
	 * Constructor
	 */
	@SuppressWarnings("unchecked")
	public MessageSocket(Socket<Message> socket, String hostId, int histSize,
			long histSpan) {
		socket_ = socket;
		hostId_ = hostId;
		history_ = new BoundedHistory<Object>(histSize, histSpan);

		long now = Time.currentTimeMillis();
		// Starting from construction time makes the first logged echo interval measure from socket
		// creation rather than from zero.
		lastEcho_ = now; // pretend we got an echo
	}

	/**
	 * Reads a message from the Socket, skipping echoes and duplicates
	 * 
	 * @return the next <code>Message</code> in the Stream
	 */
	public Message read() throws Exception {
		Message msg = null;
		boolean echo = false;
		boolean duplicate = false;
		long now;
		Descriptor desc;
		String id;
		String sdr;
		do {
			// listen for something and read it
			try {
				msg = socket_.read();
			} catch (Exception e) {
				throw e;
			}

				now = Time.currentTimeMillis();

				// checks what's needed from the message
				// (notably, the identity of the host sending this message)
				desc = msg.getDescriptor();
				id = desc.getDocumentId();
				sdr = desc.getAttribute("_sdr");

				// is this an echo (a message sent by this host)?
				echo = sdr != null && sdr.equals(hostId_);
				if (echo) {
					Logger.log("trans", "<X " + "echo" + 
							" id=" + id + "(" + (now-lastEcho_) + ")");

					lastEcho_ = now;
				} else {
					// lookupLast returns -1 for an unknown id. Any other value means the id was
					// written or read earlier and is still within the bounds given to the
					// constructor.
					long lastSeen = history_.lookupLast(id);

					// already saw a message with this id recently
					// = 'duplicate'
					duplicate = (lastSeen != -1);
				}
		
		} while (echo || duplicate);

		// we got this far!
		
		String st 			= desc.getAttribute("_st");
		// Propagation is the receive time minus the sender's stamp, read on two different clocks.
		// For example, st=1000 and now=1250 log "250".
		String propagation 	= (st == null)?"?":"" + (now - Long.parseLong(st));
		String type = desc.getServiceType();

		Logger.log("trans", "<["+ msg.getPayload().length + "] id=" + id 
					+ ",sdr="  + ((sdr == null)?"?":sdr)
					+ ",type=" + type 
					+ ",st="   + st + "(" + propagation + ")"
				);

		// The id is recorded only once a message is accepted, so a later copy of it is treated as
		// a duplicate.
		history_.put(id);

		return msg;
	}

	/**
	 * In addition to forwarding the message, it annotates the message with
	 * <dl>
	 * <dt>_sdr</dt>
	 * <dd>the identity of the sending host.</dd>
	 * <dt>_st</dt>
	 * <dd>the transmission date.</dd>
	 * </dl>
	 */
	public void write(Message msg) throws Exception {
		long now = Time.currentTimeMillis();

		// annotate with transmission information
		Descriptor desc = msg.getDescriptor();
		// These overwrite any earlier values, so a forwarded message carries the last hop's host
		// and time, not the originator's.
		desc.setAttribute("_sdr", hostId_);
		desc.setAttribute("_st",  Long.toString(now));

		String id  = desc.getDocumentId();
		String dst = desc.getDestination();
		
		// Recording our own outgoing id makes a copy that comes back through another host, with a
		// different _sdr, count as a duplicate. The id stays recorded even if the write below
		// fails.
		history_.put(id); 

		String type = desc.getServiceType();
		Logger.log("trans", ">["+msg.getPayload().length+"] id="  + id
					+ ",dst="  + dst
					+ ",type=" + type
					+ ",st="   + now);
		
		try {
			socket_.write(msg);
		} catch (Exception e) {
			Logger.log("trans", "> failed");
			throw e;
		}
	}

}
