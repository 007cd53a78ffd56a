package casa.joms.admin;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.run.Dodwan;
import casa.joms.ConnectionFactory;
import casa.joms.Destination;
import casa.joms.MessageConsumer;
import casa.joms.Queue;
import casa.joms.QueueConnectionFactory;
import casa.joms.QueueReceiver;
import casa.joms.Session;
import casa.joms.Topic;
import casa.joms.TopicConnectionFactory;
import casa.joms.TopicSubscriber;
import casa.joms.configuration.Configuration;
import casa.joms.jndi.Context;
import casa.joms.jndi.ContextSingleton;
import casa.joms.monitor.Monitor;
import casa.joms.monitor.MonitorSingleton;
import casa.joms.utile.DodwanSingleton;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;

/**
 * 	
 * This class renders all the administration and monitoring needs
 * for the JMS provider in the same node.
 *
 */

public class AdminTools{
	            
    Queue queue = null;
    Topic topic = null;
    QueueReceiver queueReceiver =null;
    TopicSubscriber topicSubscriber = null;
    Context jndi = null;
    Dodwan dodwan=null;

    Monitor monitor = null;

    ConnectionFactory connectionFactory = null;
    TopicConnectionFactory topicConnectionFactory = null;
    QueueConnectionFactory queueConnectionFactory = null;


    /**
     * Every entry under the "queue" directory is taken as a queue id and reopened with the same
     * true flag that addQueue uses, so queues from earlier runs are known before any command is
     * run.
     */
    public AdminTools(){
	dodwan = DodwanSingleton.getDodwan();
	jndi = ContextSingleton.getInstance();
	monitor = MonitorSingleton.getInstance();
	File queueDir = new File("queue");
	if(queueDir.exists()){
	    for(File x: queueDir.listFiles())
		new casa.joms.Queue(x.getName(), true);
	}
    }

    /**
     * The success line is printed only when the monitor call does not throw. Any exception goes to
     * out, and its stack trace goes to standard error.
     */
    public void deleteDodwanSubscription(PrintStream out, String subscriptionID){
	try{

	    monitor.deleteDodwanDescriptor(subscriptionID);
	    out.println("  The subscription has been deleted successfully");
	}
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();
	}
    }


    /**
     * The descriptor map is keyed by subscription id. An empty map prints one notice and returns.
     */
    public void listDodwanSubscription(PrintStream out){

	HashMap<String,Descriptor> map = monitor.namedListDodwanDescriptor();

	if(map.size()<1 )
	    {

		out.println("  There is no active-dodwan subscription");
		return;
	    }
	Iterator<Map.Entry<String,Descriptor>> it =map.entrySet().iterator();

	while(it.hasNext()){

	    Map.Entry<String, Descriptor> entry=it.next();
	    out.println("Descriptor id: "+ entry.getKey());
	    out.println("  "+ entry.getValue());
	}
    }

    /**
     * Method that processes the command <code>
     * listj</code>. It lists all active JMS subscription on the current node.
     * @param out the output stream
     */

    public void listJMSSubscription(PrintStream out){

	// An empty list prints one notice and returns before the loop.
	ArrayList<Descriptor> list = monitor.listReceiverDescriptor();


	if(list.size()<1 ){

	    out.println("  There is no active-JMS subscription");
	    return;
	}

	for(int i=0; i<list.size(); i++){

	    Descriptor temp = list.get(i);

	    out.println("Descriptor id= "+ temp.getAttribute("CACHE_ID") );
	    // CACHE_ID is removed from the listed descriptor before it is printed, so the id appears
	    // only once, on the id line above.
	    temp.removeAttribute("CACHE_ID");
	    out.println("  "+ temp);
	}
    }

    /**
     * This function is responsible for creating a local queue and publish
     * its JNDI object on the lookup service in the node
     */
    private casa.joms.Queue addQueue(String queueID, Date deadline){

	// This overwrites the queue field, which always holds the last queue created here.
	queue = new casa.joms.Queue(queueID, true);

	if(deadline !=null) queue.setDeadline(deadline);
	// The deadline is set before publishing so it is already in place when the destination is
	// published.
	queue.publishDistination();
	return queue;
    }

    /**
     * This function is responsible for creating a new topic and publish
     * its JNDI object on the lookup service in the node
     */

    private Topic addTopic(String topicID, Date deadline){

	topic = new Topic(topicID);
	if(deadline !=null) topic.setDeadline(deadline);
	else{
	    // getTTL() is added to the millisecond clock, so it is read as milliseconds. A TTL of
	    // 60000 gives a deadline one minute from now.
	    Date dline = new Date(System.currentTimeMillis() + new Configuration().getTTL());
	    topic.setDeadline(dline);
	}
	topic.publishDistination();
	return topic;
    }


    /**
     * Method that processes the command <code>
     * add destination </code>. It creates automatically a topic or a queue
     * in the JNDI context with a given name
     * @param destinationType type 
     * @param destinationID name of the destination
     * @param deadline the ttl of the topic or the queue
     * @return the <code>
     * Destination</code> object 
     */

    public casa.joms.Destination addDestination(String destinationType, String destinationID, Date deadline) throws JMSException{

	Destination dest = null;

	// The type is matched case-insensitively, so "Topic" and "QUEUE" are accepted. Any other value
	// throws instead of returning null.
	if(destinationType.equalsIgnoreCase("topic")){
	    dest = addTopic(destinationID, deadline);
	}
	else if(destinationType.equalsIgnoreCase("queue")){
	    dest = addQueue(destinationID, deadline);
	}
	else
	    {
		throw new JMSException("  Destination type non supported");
	    }
	return dest;
    }

    /**
     * This function is responsible for creating a new <code>
     * QueueReceiver</code> instance <br>
     *
     * @param session the session used to create the new <code>
     * QueueReceiver</code> 
     * @param queue the destination where the <code>
     * QueueReceiver</code>  tries to fetch the message 
     * @param messageSelector in order to select the right
     * message from the destination <code>
     * queue</code>
     * @param ID the id of the <code>
     * QueueReceiver</code> instance, used later for browsing the queue
     *
     */

    private void addQueueReceiver(Session session, casa.joms.Queue queue , String messageSelector, String ID){
	queueReceiver = new QueueReceiver(session, queue, messageSelector);
	queueReceiver.setMessageConsumerID(ID);
    }

    /**
     * This function is responsible for creating a new <code>
     * TopicSubscriber</code> instance <br>
     *
     * <p>
     * @param session the session used to create the new <code>
     * TopicSubscriber</code> 
     * @param topic  the destination topic where the <code>
     * TopicSubscriber</code>  tries to subscribe to
     * @param messageSelector in order to select the right
     * message from the <code>
     * topic</code>
     * @param subscriberName the name of the <code>
     * TopicSubscriber</code> instance, used later for (un)subscribing from the topic
     * @param noLocal if is true, the topic will not receive any message form the same
     * <code>
     * session</code>
     *
     */

    private void addTopicSubscriber(Session session, Topic topic , String messageSelector, String subscriberName, boolean noLocal){
	// This replaces the previous subscriber held in the field. Only the most recent one stays
	// reachable from here.
	topicSubscriber = new TopicSubscriber(session,topic, messageSelector, subscriberName, noLocal);			
    }

    /**
     * Method that processes <code>
     * session.addMessageConsumer </code>. It creates automatically a <code>
     * QueueReceiver</code> or <code>
     * TopicSubscriber</code>  depending on the type of 
     * <code>
     * Destination</code> object on the current session.
     * This object is stored in the class context (queueReceiver or
     * topicSubscriber)
     *
     * @param session the session used to create the new <code>
     * Queue/TopicSubscriber</code> 
     * @param dest the destination where the <code>
     * Queue/TopicSubscriber</code>  tries to fetch/subscribe to the messages 
     * @param messageSelector in order to select the right
     * message from the destination <code>
     * dest</code>
     * @param subscriberName the name of the message consumer instance, used later for (un)subscribing from the topic
     * @param noLocal if is true, the topic will not receive any message form the same
     * <code>
     * session</code>
     * @param out the output stream
     */

    public void addMessageConsumer(
				   Session session, 
				   casa.joms.Destination dest, 
				   String messageSelector, 
				   String subscriberName, 
				   boolean noLocal, 
				   PrintStream out
				   ) throws Exception{

	// Topic is tested first. A destination that is neither type is rejected with an exception.
	if(dest instanceof Topic)
	    {
		addTopicSubscriber(session, (Topic) dest, messageSelector, subscriberName, noLocal);
	    }
	else if(dest instanceof Queue)
	    {
		// For queues noLocal is only reported, never passed on.
		out.println("  noLocal parameter has no effect in Queue mode");
		addQueueReceiver(session, (Queue) dest, messageSelector, subscriberName);
	    }
	else
	    throw new Exception("  Destination type not supported");
    }

    /**
     * Method that processes the command <code>
     * startjndi </code>. It loads the JNDI object in the node
     * This object is stored in the class context
     * @param out the output stream
     */
    public Context startJNDI(PrintStream out){
	jndi= ContextSingleton.getInstance();
	jndi.start();
	out.println("  Jndi has been started");
	return jndi;
    }

    /**
     * Method that processes the command <code>
     * stopjndi </code>. It stops the JNDI service in the node
     * 
     * @param out the output stream
     */
    public void stopJNDI(PrintStream out){
	// Stopping acts only when a context is held. The constructor and startJNDI both fill it from
	// the singleton.
	if(jndi!=null){
	    jndi.stop();
	    out.println("  JNDI has been stopped");
	}
    }

    /**
     * Method that processes the command <code>
     * startDodwan </code>. It starts the <code>
     * dodwan</code> service. 
     * @param out the output stream
     */
    public void startDodwan(PrintStream out){
	// This rebinds the field to the instance that DodwanSingleton returns.
	dodwan = DodwanSingleton.getDodwan();
	out.println("Dodwan has been started");
    }

    /**
     * Method that processes the command <code>
     * stopDodwan </code>. It stops the <code>
     * dodwan</code> service. 
     * @param out the output stream
     */
    public void stopDodwan(PrintStream out){
	// stopDodwan and quitDodwan make the same two calls, suspend then doNotify. They differ only
	// in the message.
	out.println("  Dodwan has been stopped");
	dodwan.suspend();
	dodwan.doNotify();
    }

    /**
     * Method that processes the command <code>
     * quitDodwan </code>. It stops the <code>
     * dodwan</code> service. 
     * @param out the output stream
     */
    public void quitDodwan(PrintStream out){
	// The notice is printed before suspending so the user sees it before the console goes away.
	out.println("  TCP console is turning off.... You will be disconnected");
	dodwan.suspend();
	dodwan.doNotify();
    }

    /**
     * Method that processes the command <code>
     * unsubscribe </code>. If the <code>
     * topicName</code> is null the <code>
     * messageConsumer</code> unsubscribes from its queue, otherwise
     * it unsubscribes from the given topic.
     * @param messageConsumer the message consumer object.
     * @param topicName the name of the topic to unsubscribe from, or null for a queue.
     */
    public void unsubscribe(MessageConsumer messageConsumer,String topicName) throws Exception {

	// A null topic name selects the queue path. Any non-null name, even an empty one, is treated
	// as a topic.
	if(topicName==null)
	    messageConsumer.unsubscribeFromQueue();
	else
	    messageConsumer.unsubscribeFromTopic(topicName);

    }

	
    /**
     * Method that processes the command <code>
     * ?status </code>. It displays informations about a given
     * queue like nb of <code>
     * QueueBrowsers</code>, <code>
     * QueueReceivers</code> and messages.
     */
    public void queueStatus(String queueID, PrintStream out){
	Queue queue = new casa.joms.Queue(queueID, true);
	// A queue counts as local only when a file or directory named after it exists under "queue".
	File file = new File("queue",queueID);
	if(!file.exists())
	    {
		out.println("  There is no such local queue");
		return ;
	    }

	ArrayList<String> browser= queue.getQueueBrowser();
	ArrayList<String> receiver = queue.getQueueReceiver();
	ArrayList<String> messages = queue.getQueueMessage();
	String preffix ="   ";

	out.println("The queue: "+queueID+ " has :" +"\n"
		    +messages.size()+" messages, "+receiver.size()+" queue receivers and "+ browser.size()+ " queue browsers");

	    
	// Each section is printed only when it is non-empty, always in the order messages, receivers,
	// browsers.
	if(messages.size()>0)
	    {
		out.println(" Here is the list of messages id");
		for(int i=0; i< messages.size(); i++)
		    out.println(preffix+messages.get(i));
	    }
	if(receiver.size()>0)
	    {
		out.println(" Here is the list of queue-receivers id");
		for(int i=0; i< receiver.size(); i++)
		    out.println(preffix+receiver.get(i));
	    }
	if(browser.size()>0)
	    {
		out.println(" Here is the list of queue-browsers id");
		for(int i=0; i< browser.size(); i++)
		    out.println(preffix+browser.get(i));
	    }
    }

    /**
     * Method that processes the command <code>
     * ?receiver </code>. It displays informations about the existance of a given
     * queue receiver in a local queue.
     */
    public boolean queueReceiverExist(String queueID, String queueReceiverID, PrintStream out){
	boolean exist = false;

	File queue = new File("queue", queueID);
	// false is returned both for a missing queue and for a missing receiver. Only the printed text
	// tells them apart.
	if(!queue.exists()){
	    out.println(" There is no local queue with such id \\"+ queueID+"\\");
	    return false;
	}
	casa.joms.Queue localQueue = new casa.joms.Queue(queueID, true);

	exist = localQueue.queueReceiverExist(queueReceiverID);
	if(!exist)
	    {
		out.println("  There is no such queue receiver \\"+ queueReceiverID+"\\ in the local queue \\"+queueID+"\\");
		return false;
	    }
		out.println("  This queue receiver \\"+ queueReceiverID+"\\ exists in the local queue \\"+queueID+"\\");
	    return true; 	        
    }

    /**
     * Method that processes the command <code>
     * ?message
     * </code>. It displays informations about the existance of a given message in 
     * a local queue.
     */
    public boolean  messageExist(String queueID, String messageID, PrintStream out){
	boolean exist = false;
	File queue = new File("queue", queueID);
	// As in queueReceiverExist, false covers both a missing queue and a missing message.
	if(!queue.exists()){
	    out.println("  There is no local queue with such id \\"+ queueID+"\\");
	    return false;
	}
	casa.joms.Queue localQueue = new casa.joms.Queue(queueID, true);

	exist = localQueue.messageExist(messageID);
	if(!exist)
	    {
		out.println("  There is no such message \\"+ messageID+"\\ in the local queue \\"+queueID+"\\");
		return false;
	    }
	out.println("  This message \\"+ messageID+"\\ exists in the local queue \\"+queueID+"\\");
	return true; 	        
    }

    /**
     * Method that creates a <code>
     * ConnectionFactory</code> object
     *
     */
    public ConnectionFactory createConnectionFactory(){
	connectionFactory = new ConnectionFactory();
	return connectionFactory;
    }

    /**
     * Method that creates a <code>
     * TopicConnectionFactory</code> object
     *
     */
    public TopicConnectionFactory createTopicConnectionFactory(){
	topicConnectionFactory = new TopicConnectionFactory();
	return topicConnectionFactory;
    }
    /**
     * Method that creates a <code>
     * QueueConnectionFactory</code> object
     *
     */

    public QueueConnectionFactory createQueueConnectionFactory(){
	queueConnectionFactory = new QueueConnectionFactory();
	return queueConnectionFactory;
    }

    /**
     * Method that processes the command <code>
     * ?jndi</code>. It shows the current JNDI hashtable
     * in the current node.
     */
    public void statOfJndi(PrintStream out){
	// This reads the singleton directly, not the jndi field.
	casa.joms.jndi.Context cntxt = ContextSingleton.getInstance();
	cntxt.stateOfJndi(out);
    }
}
