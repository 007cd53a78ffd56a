/*
 * Topic side of MessageConsumer: unlike a queue receiver, it passes a subscriber name and a
 * noLocal flag, which getNoLocal reads back from the inherited field.
 */
package casa.joms;

import javax.jms.JMSException;

/**
 * Receives the messages published on a topic.
 */
public class TopicSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber {

	public TopicSubscriber(Session session, Topic topic, String messageSelector, String subscriberName, boolean noLocal) {
		super(session, topic, messageSelector, subscriberName, noLocal);
	}

	public javax.jms.Topic getTopic() throws JMSException {
		return (Topic) dest;
	}

	public boolean getNoLocal() throws JMSException {
		return noLocal;
	}
}
