package casa.joms;

import javax.jms.JMSException;

/**
 * Makes topic connections to the JMS provider of this node.
 */
public class TopicConnectionFactory extends ConnectionFactory implements javax.jms.TopicConnectionFactory {

	public javax.jms.TopicConnection createTopicConnection() throws JMSException {
		return new Connection();
	}

	public javax.jms.TopicConnection createTopicConnection(String userName, String password) throws JMSException {
		return createTopicConnection();
	}
}
