/*
 * Queue side of MessageProducer: both send overloads here hand their arguments on, unchanged, to
 * the producer's Destination-typed sends.
 */
package casa.joms;

import javax.jms.JMSException;

/**
 * Sends messages to a queue.
 */
public class QueueSender extends MessageProducer implements javax.jms.QueueSender {

	public QueueSender(Session session, Queue queue) {
		super(session, queue);
	}

	public javax.jms.Queue getQueue() throws JMSException {
		return (javax.jms.Queue) getDestination();
	}

	/**
	 * The cast to Destination selects the inherited overload; without it, this call would resolve
	 * to itself and recurse.
	 */
	public void send(javax.jms.Queue queue, javax.jms.Message message) throws JMSException {
		send((javax.jms.Destination) queue, message);
	}

	public void send(javax.jms.Queue queue, javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		send((javax.jms.Destination) queue, message, deliveryMode, priority, timeToLive);
	}
}
