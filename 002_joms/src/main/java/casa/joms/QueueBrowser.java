/*
 * Browses a queue without taking its messages. getEnumeration first registers a receiver pattern
 * with the node's monitor, keyed by this browser's id. It then publishes a QUEUE_BROWSER request
 * that carries the same id as RID, and blocks on lock until the monitor's answer file for the
 * request exists. Finally it deserializes the Vector of messages that answer holds. The id and the
 * lock belong to one browser, so two browsers never share an answer pattern or a wait.
 */
package casa.joms;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.StringGenerator;
import casa.dodwan.util.SystemEnvironment;
import casa.joms.monitor.Monitor;
import casa.joms.monitor.MonitorSingleton;
import casa.joms.utile.DodwanSingleton;
import casa.joms.utile.MyProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * Looks at the messages that a queue holds without taking them: it asks the queue's node, which
 * answers with the list of its messages.
 */
public class QueueBrowser implements javax.jms.QueueBrowser {

	private Session session;
	private Queue queue;
	private String messageSelector;
	/**
	 * Generated for each browser, so the answer pattern below matches only replies to this browser
	 * unless setID replaces it.
	 */
	private String id = StringGenerator.getGenerator().newString();
	private Object lock = new Object();

	public QueueBrowser(Session session, Queue queue, String messageSelector) {
		this.session = session;
		this.queue = queue;
		this.messageSelector = messageSelector;
	}

	/**
	 * @param id The id under which the queue is asked; a queue answers an id once
	 */
	public void setID(String id) {
		this.id = id;
	}

	public javax.jms.Queue getQueue() throws JMSException {
		return queue;
	}

	public String getMessageSelector() throws JMSException {
		return messageSelector;
	}

	/**
	 * Asks the queue with a QUEUE_BROWSER request, then waits for its answer.
	 */
	@SuppressWarnings("unchecked")
	public Enumeration<Message> getEnumeration() throws JMSException {
		try {
			String cacheID = StringGenerator.getGenerator().newString();
			Monitor monitor = MonitorSingleton.getInstance();
			Descriptor pattern = new Descriptor();
			pattern.setAttribute("ID", id);
			pattern.setAttribute("BROWSER", queue.getDestId());
			Descriptor dodwanDescriptor = new Descriptor(pattern);
			dodwanDescriptor.removeAttribute("ID");
			MyProcess process = new MyProcess(session);
			process.setNoLocal(false);
			// Registered before the request is published, so the pattern is in place before any
			// answer can come back. cacheID names both the answer file waited on below and the
			// entry read back by getAnswer.
			monitor.addReceiverDescriptor(cacheID, queue.getDestId() + "b", pattern, dodwanDescriptor, lock, process);

			Descriptor desc = new Descriptor();
			desc.setAttribute("cachable", "true");
			desc.setUniqueDocumentId();
			desc.setSource(SystemEnvironment.host);
			desc.setAttribute("DESTINATION_ID", queue.getDestId());
			desc.setAttribute("DESTINATION_TYPE", queue.getType());
			desc.setAttribute("JMS_GENERAL", "QUEUE_BROWSER");
			desc.setAttribute("RID", id);
			if (messageSelector != null) desc.setAttribute("SELECTOR", messageSelector);
			DodwanSingleton.getDodwan().pubSubService.publish(new casa.dodwan.message.Message(desc, "JMS_GENERAL".getBytes()));

			File answer = new File(new File("monitor", "answer"), cacheID);
			// wait() releases lock while blocked, and the loop checks the file again after each
			// wake. A wake that comes before the answer file exists just waits again.
			synchronized (lock) {
				while (!answer.exists()) lock.wait();
			}
			Message msg = monitor.getAnswer(cacheID);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(msg.getPayload()));
			// Only classes that ObjectMessage.FILTER admits are rebuilt from the answer's payload.
			in.setObjectInputFilter(ObjectMessage.FILTER);
			return ((Vector<Message>) in.readObject()).elements();
		} catch (Exception e) {
			// Every failure, from publishing the request to a payload that is not a Vector,
			// reaches the caller as this one JMSException.
			throw new JMSException("Could not browse the queue: " + e);
		}
	}

	public void close() throws JMSException {
	}
}
