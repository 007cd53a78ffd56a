package casa.joms;

import javax.jms.JMSException;

/**
 * Makes queue connections to the JMS provider of this node.
 */
public class QueueConnectionFactory extends ConnectionFactory implements javax.jms.QueueConnectionFactory {

	public javax.jms.QueueConnection createQueueConnection() throws JMSException {
		return new Connection();
	}

	public javax.jms.QueueConnection createQueueConnection(String userName, String password) throws JMSException {
		return createQueueConnection();
	}
}
