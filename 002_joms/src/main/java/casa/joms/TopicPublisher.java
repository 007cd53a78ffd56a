/*
 * Topic side of MessageProducer: each publish overload forwards its arguments unchanged to the
 * send overload of the same shape, so publish and send act alike.
 */
package casa.joms;

import javax.jms.JMSException;

/**
 * Publishes messages on a topic.
 */
public class TopicPublisher extends MessageProducer implements javax.jms.TopicPublisher {

	public TopicPublisher(Session session, Topic topic) {
		super(session, topic);
	}

	/**
	 * getDestination holds the topic given at construction, and the constructor only takes a
	 * Topic, so this cast holds.
	 */
	public javax.jms.Topic getTopic() throws JMSException {
		return (javax.jms.Topic) getDestination();
	}

	public void publish(javax.jms.Message message) throws JMSException {
		send(message);
	}

	public void publish(javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		send(message, deliveryMode, priority, timeToLive);
	}

	public void publish(javax.jms.Topic topic, javax.jms.Message message) throws JMSException {
		send(topic, message);
	}

	public void publish(javax.jms.Topic topic, javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		send(topic, message, deliveryMode, priority, timeToLive);
	}
}
