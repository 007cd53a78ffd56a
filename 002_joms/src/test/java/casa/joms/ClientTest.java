package casa.joms;

import static org.junit.Assert.assertTrue;

import casa.dodwan.Loopback;
import casa.dodwan.Node;
import casa.joms.jndi.ContextSingleton;

import java.util.TreeSet;

import javax.jms.JMSException;

import org.junit.Test;

/**
 * A JMS client program of its own, run on a node in its own JVM and working directory.
 */
public class ClientTest
{
	/**
	 * The program: producers and consumers of topics, each step printing what it got.
	 */
	public static void main(String[] args) throws Exception
	{
		ContextSingleton.getInstance();
		Connection connection = (Connection) new TopicConnectionFactory().createTopicConnection();
		Session session = (Session) connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		Session transacted = (Session) connection.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer idle = (MessageConsumer) session.createSubscriber(new Topic("idle"));
		MessageConsumer kept = (MessageConsumer) transacted.createSubscriber(new Topic("kept"));
		connection.start();
		System.out.println("timeout " + idle.receive(300));
		System.out.println("nowait " + idle.receiveNoWait());

		// Two messages the node holds reach the transacted session when its consumer subscribes.
		javax.jms.MessageProducer publisher = session.createPublisher(new Topic("kept"));
		publisher.send(session.createTextMessage("one"));
		publisher.send(session.createTextMessage("two"));
		kept.receive();
		TreeSet<String> payloads = new TreeSet<String>();
		for (Message message : transacted.commitRecMsgList) payloads.add(new String(message.getPayload()));
		System.out.println("kept " + payloads);

		// What a producer cannot do reaches its caller.
		try
		{
			publisher.send(session.createTextMessage("never"), 7, 4, 1000);
		}
		catch (JMSException e)
		{
			System.out.println("refused " + e.getMessage());
		}
		try
		{
			((MessageProducer) publisher).commit();
		}
		catch (JMSException e)
		{
			System.out.println("refused " + e.getMessage());
		}

		// Committing interrupts the thread that made the consumer, not the one that made the latest.
		Thread other = new Thread(() -> {
			try
			{
				session.createSubscriber(new Topic("other"));
				Thread.sleep(2000);
				System.out.println("other slept");
			}
			catch (Exception e)
			{
				System.out.println("other " + e);
			}
		});
		other.start();
		Thread.sleep(500);
		kept.commit();
		System.out.println("main interrupted " + Thread.interrupted());
		other.join();
		System.exit(0);
	}

	@Test
	public void clientGetsWhatItAsksForOrAnError() throws Exception
	{
		try (Node node = new Node(ClientTest.class.getName(), "configuration/dodwan.conf", Node.settings("n1", Loopback.freePort(), Loopback.freePort())))
		{
			assertTrue(node.output.text(), Loopback.await(() -> !node.isAlive(), 30000));
			String out = node.output.text();
			assertTrue(out, out.contains("timeout null") && out.contains("nowait null"));
			assertTrue(out, out.contains("kept [one, two]"));
			assertTrue(out, out.contains("refused It is not a known delivery mode") && out.contains("refused You can only use this function in Transacted mode"));
			assertTrue(out, out.contains("main interrupted true") && out.contains("other slept"));
		}
	}
}
