/*
 * Creates the messages, producers, consumers and browsers of one connection and passes lifecycle
 * calls on to them. Each producer and consumer it makes is recorded through producer() or
 * consumer(), so start, stop, close, commit and rollback reach it later. A consumer made while the
 * connection is started starts at once. Messages are tied to this session and stamped with the
 * connection's id before they are handed out writable. commit and rollback work only in a
 * transacted session: commit has each producer commit what it holds, rollback only clears it, and
 * both forget the messages received since.
 */
package casa.joms;

import casa.joms.utile.DodwanSingleton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

/**
 * A JMS session, for topics and queues alike. The messages it creates carry its connection's id,
 * so that a subscriber with noLocal set skips them.
 */
public class Session implements javax.jms.Session, javax.jms.QueueSession, javax.jms.TopicSession {

	/** What is told of each message that the consumers of this session receive */
	public javax.jms.MessageListener messageListener = null;

	/** The messages received in a transacted session since its last commit */
	public ArrayList<Message> commitRecMsgList = new ArrayList<Message>();

	protected boolean closed = false;

	/** The messages sent and not yet acknowledged */
	protected ArrayList<casa.dodwan.message.Message> msgList = new ArrayList<casa.dodwan.message.Message>();

	private Connection connection;
	private boolean transacted;
	private int acknowledgeMode;
	/**
	 * Every producer made by this session, in creation order; commit, rollback and close walk this
	 * list.
	 */
	private List<MessageProducer> producers = new ArrayList<MessageProducer>();
	/**
	 * Filled only by consumer(). Browsers are never added, so start, stop and close never reach
	 * them.
	 */
	private List<MessageConsumer> consumers = new ArrayList<MessageConsumer>();

	public Session(Connection connection, boolean transacted, int acknowledgeMode) {
		this.connection = connection;
		this.transacted = transacted;
		this.acknowledgeMode = acknowledgeMode;
	}

	public Connection getConnection() {
		return connection;
	}

	public boolean getTransacted() throws JMSException {
		return transacted;
	}

	public int getAcknowledgeMode() throws JMSException {
		return acknowledgeMode;
	}

	/**
	 * Acknowledges the message, and with it every message of this session.
	 */
	public void acknowledge(casa.dodwan.message.Message message) {
		// The message argument is not looked at: the whole list of unacknowledged messages is
		// cleared, whichever message is passed.
		msgList.clear();
	}

	/**
	 * Publishes what the producers of this session hold.
	 */
	public void commit() throws JMSException {
		if (!transacted) throw new JMSException("You can only use this function in Transacted mode");
		// Each producer commits before clear is called on it, one producer at a time. An exception
		// from one producer ends the loop, so later producers and commitRecMsgList are left as
		// they were.
		for (MessageProducer producer : producers) {
			producer.commit();
			producer.clear();
		}
		// Received messages are forgotten only after every producer has committed without an
		// exception.
		commitRecMsgList.clear();
	}

	/**
	 * Drops what the producers of this session hold.
	 */
	public void rollback() throws JMSException {
		// Same transacted check as commit. Here each producer is only cleared, never committed.
		if (!transacted) throw new JMSException("You can only use this function in Transacted mode");
		for (MessageProducer producer : producers) producer.clear();
		commitRecMsgList.clear();
	}

	public void close() throws JMSException {
		// Producers are closed before consumers. An exception from one close ends that loop, so
		// the ones after it are not closed by this call.
		closed = true;
		for (MessageProducer producer : producers) producer.close();
		for (MessageConsumer consumer : consumers) consumer.close();
	}

	/**
	 * Package-private, for callers in this package: starts every consumer recorded so far.
	 */
	void start() throws JMSException {
		for (MessageConsumer consumer : consumers) consumer.start();
	}

	void stop() throws JMSException {
		for (MessageConsumer consumer : consumers) consumer.stop();
	}

	private <P extends MessageProducer> P producer(P producer) {
		producers.add(producer);
		return producer;
	}

	private <C extends MessageConsumer> C consumer(C consumer) throws JMSException {
		consumers.add(consumer);
		// start() only walks the consumers recorded when it runs. Without this, a consumer made
		// after the connection started would never be started.
		if (connection.isStarted()) consumer.start();
		return consumer;
	}

	/**
	 * Clearing the read-only flag is what lets a body be set right after creation, since
	 * TextMessage.setText refuses a read-only message.
	 */
	private <M extends Message> M message(M message) throws JMSException {
		message.setSession(this);
		message.setConnectionID(connection.getConnectionID());
		message.setReadOnly(false);
		return message;
	}

	// Messages

	public javax.jms.Message createMessage() throws JMSException {
		return message(new Message());
	}

	public javax.jms.TextMessage createTextMessage() throws JMSException {
		return message(new TextMessage());
	}

	public javax.jms.TextMessage createTextMessage(String text) throws JMSException {
		// message() runs before setText, so the read-only flag is already cleared when the text is
		// written.
		TextMessage message = message(new TextMessage());
		message.setText(text);
		return message;
	}

	public javax.jms.ObjectMessage createObjectMessage() throws JMSException {
		return message(new ObjectMessage());
	}

	public javax.jms.ObjectMessage createObjectMessage(Serializable object) throws JMSException {
		ObjectMessage message = message(new ObjectMessage());
		message.setObject(object);
		return message;
	}

	public javax.jms.BytesMessage createBytesMessage() throws JMSException {
		throw new JMSException("Bytes messages are not supported");
	}

	public javax.jms.MapMessage createMapMessage() throws JMSException {
		throw new JMSException("Map messages are not supported");
	}

	public javax.jms.StreamMessage createStreamMessage() throws JMSException {
		throw new JMSException("Stream messages are not supported");
	}

	// Producers

	public javax.jms.MessageProducer createProducer(javax.jms.Destination destination) throws JMSException {
		// Anything that is not this package's Topic is cast to Queue. A destination of another
		// kind therefore fails here with a ClassCastException.
		if (destination instanceof Topic) return createPublisher((Topic) destination);
		return createSender((javax.jms.Queue) destination);
	}

	public javax.jms.TopicPublisher createPublisher(javax.jms.Topic topic) throws JMSException {
		return producer(new TopicPublisher(this, (Topic) topic));
	}

	public javax.jms.QueueSender createSender(javax.jms.Queue queue) throws JMSException {
		return producer(new QueueSender(this, (Queue) queue));
	}

	// Consumers

	public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination) throws JMSException {
		return createConsumer(destination, null, false);
	}

	public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector) throws JMSException {
		return createConsumer(destination, messageSelector, false);
	}

	public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector, boolean noLocal) throws JMSException {
		// Same choice as createProducer: a non-Topic destination gets a receiver, and noLocal is
		// dropped for queues.
		if (destination instanceof Topic) return createSubscriber((Topic) destination, messageSelector, noLocal);
		return createReceiver((javax.jms.Queue) destination, messageSelector);
	}

	public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic) throws JMSException {
		return createSubscriber(topic, null, false);
	}

	public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic, String messageSelector, boolean noLocal) throws JMSException {
		// Plain subscribers go through createDurableSubscriber with a null name, so both kinds are
		// built the same way and differ only in that name.
		return createDurableSubscriber(topic, null, messageSelector, noLocal);
	}

	public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name) throws JMSException {
		return createDurableSubscriber(topic, name, null, false);
	}

	public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
		return consumer(new TopicSubscriber(this, (Topic) topic, messageSelector, name, noLocal));
	}

	public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue) throws JMSException {
		return createReceiver(queue, null);
	}

	public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue, String messageSelector) throws JMSException {
		return consumer(new QueueReceiver(this, (Queue) queue, messageSelector));
	}

	public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue) throws JMSException {
		return createBrowser(queue, null);
	}

	public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String messageSelector) throws JMSException {
		// Not passed through consumer(): the browser is neither recorded nor started, and asks its
		// queue only when getEnumeration is called.
		return new QueueBrowser(this, (Queue) queue, messageSelector);
	}

	// Destinations

	public javax.jms.Queue createQueue(String queueName) throws JMSException {
		return new Queue(queueName, false);
	}

	public javax.jms.Topic createTopic(String topicName) throws JMSException {
		return new Topic(topicName);
	}

	public javax.jms.TemporaryQueue createTemporaryQueue() throws JMSException {
		throw new JMSException("Temporary queues are not supported");
	}

	public javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException {
		throw new JMSException("Temporary topics are not supported");
	}

	/**
	 * Removes the subscription of the node made under this name.
	 */
	public void unsubscribe(String name) throws JMSException {
		// Goes straight to the node-wide pub/sub service, so the name is looked up among the
		// node's subscriptions rather than this session's consumers.
		DodwanSingleton.getDodwan().pubSubService.removeSubscription(name);
	}

	// Listener

	public javax.jms.MessageListener getMessageListener() throws JMSException {
		return messageListener;
	}

	public void setMessageListener(javax.jms.MessageListener listener) throws JMSException {
		messageListener = listener;
	}

	public void recover() throws JMSException {
		throw new JMSException("Recovering a session is not supported");
	}

	/**
	 * Only an application server runs sessions: nothing to run here.
	 */
	public void run() {
	}
}
