package casa.joms;

import javax.jms.JMSException;

/**
 * A JMS topic.
 */
public class Topic extends Destination implements javax.jms.Topic {

	private static final long serialVersionUID = 1L;

	public Topic(String topicID) {
		super("TOPIC", topicID);
	}

	/**
	 * The topic that a destination of type TOPIC names.
	 */
	public Topic(Destination dest) throws JMSException {
		super("TOPIC", dest.getDestId());
		if (!"TOPIC".equalsIgnoreCase(dest.getType())) {
			throw new JMSException("Can not convert this destination object into Topic");
		}
		this.deadline = dest.deadline;
	}

	public String getTopicName() throws JMSException {
		return getDestId();
	}
}
