/*
 * Gives a JMS connection to the local provider: it makes sessions, keeps each one it made, and
 * passes start, stop and close on to each of them. start and stop reach only the sessions made so
 * far, and createSession does not start a new session itself. Queue and topic sessions are the
 * same Session seen through the narrower interface. Meta data and connection consumers are refused
 * with a JMSException.
 */
package casa.joms;

import casa.dodwan.util.StringGenerator;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * A connection to the JMS provider of this node. Its consumers receive only once it is started.
 */
public class Connection implements javax.jms.Connection, javax.jms.QueueConnection, javax.jms.TopicConnection {

	/**
	 * A new UUID string for each connection, from the shared generator.
	 */
	private String connectionID = StringGenerator.getGenerator().newString();
	private String clientID = null;
	private ExceptionListener exceptionListener = null;
	private boolean started = false;
	/**
	 * Every session made here, in creation order; nothing in this class takes one out.
	 */
	private List<Session> sessions = new ArrayList<Session>();

	public String getConnectionID() {
		return connectionID;
	}

	boolean isStarted() {
		return started;
	}

	public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
		// The session gets a reference to this connection, and is recorded so start, stop and
		// close can reach it.
		Session session = new Session(this, transacted, acknowledgeMode);
		sessions.add(session);
		return session;
	}

	public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
		// The same session as createSession, through the queue interface; the cast fails at run
		// time if Session does not implement it.
		return (javax.jms.QueueSession) createSession(transacted, acknowledgeMode);
	}

	public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
		return (javax.jms.TopicSession) createSession(transacted, acknowledgeMode);
	}

	/**
	 * Starts the consumers made from the sessions of this connection.
	 */
	public void start() throws JMSException {
		// The flag is set before the sessions start, so isStarted already gives true while they
		// start.
		started = true;
		for (Session session : sessions) session.start();
	}

	public void stop() throws JMSException {
		// Cleared first, so isStarted gives false while the sessions stop.
		started = false;
		for (Session session : sessions) session.stop();
	}

	/**
	 * Passes close on to each session but leaves started and the list as they are.
	 */
	public void close() throws JMSException {
		for (Session session : sessions) session.close();
	}

	public String getClientID() throws JMSException {
		return clientID;
	}

	public void setClientID(String clientID) throws JMSException {
		// Stored as given, with no check.
		this.clientID = clientID;
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		return exceptionListener;
	}

	public void setExceptionListener(ExceptionListener listener) throws JMSException {
		exceptionListener = listener;
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		// Not supported: the caller gets a JMSException rather than null.
		throw new JMSException("Connection meta data are not supported");
	}

	public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new JMSException("Connection consumers are not supported");
	}

	public ConnectionConsumer createConnectionConsumer(javax.jms.Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new JMSException("Connection consumers are not supported");
	}

	public ConnectionConsumer createConnectionConsumer(javax.jms.Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new JMSException("Connection consumers are not supported");
	}

	public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new JMSException("Connection consumers are not supported");
	}
}
