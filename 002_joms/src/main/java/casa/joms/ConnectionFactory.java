package casa.joms;

import javax.jms.JMSException;

/**
 * Makes connections to the JMS provider of this node. The provider has no users: credentials are
 * not checked.
 */
public class ConnectionFactory implements javax.jms.ConnectionFactory {

	public javax.jms.Connection createConnection() throws JMSException {
		return new Connection();
	}

	public javax.jms.Connection createConnection(String userName, String password) throws JMSException {
		return createConnection();
	}
}
