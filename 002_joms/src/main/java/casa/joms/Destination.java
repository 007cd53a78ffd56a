package casa.joms;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.SystemEnvironment;
import casa.joms.utile.DodwanSingleton;

import java.io.Serializable;
import java.util.Date;

/**
 * A JMS destination: a topic or a queue, known by its id, bound in the JNDI context until its
 * deadline.
 */
public class Destination implements javax.jms.Destination, Serializable {

	private static final long serialVersionUID = 1L;

	/** The destination's id */
	protected String destID = null;

	/** "TOPIC" or "QUEUE" */
	protected String type = null;

	/** When the destination is dropped from the JNDI context, null for never */
	protected Date deadline = null;

	public Destination() {
	}

	public Destination(String type, String destID) {
		this.type = type;
		this.destID = destID;
	}

	public String getDestId() {
		return destID;
	}

	public String getType() {
		return type;
	}

	public Date getDeadline() {
		return deadline;
	}

	public void setDeadline(Date deadline) {
		this.deadline = deadline;
	}

	/**
	 * Publishes the JNDI bind of this destination, which the JNDI context of every node binds:
	 * document DESTINATION_OBJECT:id, with JNDI=CONTEXT, JNDI_CTRL=BIND, JNDI_ID, JNDI_TYPE and the
	 * deadline.
	 */
	public void publishDistination() {
		try {
			Descriptor desc = new Descriptor();
			desc.setDocumentId("DESTINATION_OBJECT:" + destID);
			desc.setSource(SystemEnvironment.host);
			desc.setAttribute("JNDI", "CONTEXT");
			desc.setAttribute("JNDI_CTRL", "BIND");
			desc.setAttribute("JNDI_ID", destID);
			desc.setAttribute("JNDI_TYPE", type);
			desc.setDeadline(deadline);
			DodwanSingleton.getDodwan().pubSubService.publish(new Message(desc, "JNDI".getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String toString() {
		return type + " " + destID;
	}
}
