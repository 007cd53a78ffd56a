/*
 * Queue side of MessageConsumer: a receiver has no subscriber name and noLocal off, and getQueue
 * hands back the consumer's destination as a Queue.
 */
package casa.joms;

import javax.jms.JMSException;

/**
 * Receives the messages of a queue.
 */
public class QueueReceiver extends MessageConsumer implements javax.jms.QueueReceiver {

	public QueueReceiver(Session session, Queue queue, String messageSelector) {
		super(session, queue, messageSelector, null, false);
	}

	public javax.jms.Queue getQueue() throws JMSException {
		return (Queue) dest;
	}
}
