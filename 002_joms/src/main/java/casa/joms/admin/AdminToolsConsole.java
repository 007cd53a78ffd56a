package casa.joms.admin;

import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.Console;
import casa.joms.basic.Browser;
import casa.joms.basic.Publisher;
import casa.joms.basic.Receiver;
import casa.joms.basic.Sender;
import casa.joms.basic.Subscriber;
import casa.joms.basic.TransactedPublisher;
import casa.joms.basic.TransactedSender;
import casa.joms.jndi.Context;
import casa.joms.jndi.ContextSingleton;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.Date;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 *
 * this class provides an interactive command console to test and administrate a joms
 * provider on the fly.
 *
 */
public class AdminToolsConsole extends Console {


    public AdminTools adminTools = null;


    /**
     * This constructor builds its own AdminTools, which reopens the queues found in the "queue"
     * directory.
     */
    public AdminToolsConsole(){
	super();
	adminTools = new AdminTools();
	prompt_ = "jms% ";

    }

    public AdminToolsConsole(AdminTools adminTools){
	super();
	this.adminTools = adminTools;
	prompt_ = "jms% ";

    }
    /**
     * Constructor with a custom prompt.
     * @param prompt the console prompt
     * @param adminTools the admin tools used to run the commands
     */
    public AdminToolsConsole(String prompt, AdminTools adminTools){
	super();

	this.adminTools = adminTools;
	prompt_ = prompt;
    }

    /**
     * Method that processes the command <br>
     * <code>
     * help</code>.
     * @param out the output stream
     */
    public void help(String offset, PrintStream out)
    {

	out.println("JMS provider: Command Set :\n"+
		    "\n << Startup Commands >>\n"+
		    offset+ "[startD]oDWAN / [stopD]oDWAN\n" +offset+"[startJ]NDI / [stopJ]NDI\n"+
		    offset+ "[listd]odwan subscribtion / [listJ]ms subscribtion\n"+
		    offset+ "[del]ete dodwan subscribtion [-n subscription id]\n"+
		    
		    "\n << Checkup Commands >>\n"+
                        
		
		    offset+ "[?j]ndi satus\n"+
                    offset+ "[?sta]tus of a queue [-q queue id]\n"+
                    offset+ "[?m]essage  exist [-q queue id][-n message  name]\n"+
                    offset+ "[?rec]eiver exist [-q queue id][-n receiver name]\n"+

		    "\n << Add Commands >>\n"+                 
                    offset+ "[add] dest-Object [-t type][-n name]"+
		    "<-ttl timetolive in minutes>\n"+

		    "\n << Topic Commands >>\n"+
                    offset+  "[pub]lish [-t topic id][-p payload]"+
		    "<-s message selector><-id message id>\n"+
                    offset+ "[sub]scribe [-t topic id]<-n subscriber id><-s message selector><-nolcl no local message> "+
		    " FOR TEST PURPOSE ONLY\n"+
                    offset+ "[tr_p]ublish [-t topic id]\n"+

		    "\n << Queue Commands >>\n"+
		    offset+ "[send] [-q queue id][-p payload]" +
		    "<-s message selector><-id message id>\n"+
		    offset+ "[rec]eive [-q queue id]<-n receiver id><-s message selector>"+ 
		    " FOR TEST PURPOSE ONLY\n"+
		    offset+ "[br]owse [-q queue id]<-n browser id><-s message selector>"+
		    " FOR TEST PURPOSE ONLY\n"+
		    offset+ "[tr_s]end [-q queue id]\n"+		    

		    "\n << Help Commands >>\n"+
                    offset+ "[h]elp\n"+
                    offset+ "[ab]out\n"+
                    offset+ "[q]uit"
		    );
    }

    /**
     * Method that dispatches a command to the matching handler.
     * The arguments carry the options that may have been specified.<br><br>
     * accepted commands are :
     * <br>
     * startj, stopj, ?j
     * startd, stopd
     * listd, listj, del
     * add
     * ?sta, ?m, ?rec
     * pub, sub, tr_p
     * send, rec, br, tr_s
     * help
     * about
     * quit
     *
     * @param arguments an array of the command arguments, the first element is the command
     * @param reader the input stream
     * @param out the output stream
     */      
    public void processCommand(String[] arguments, BufferedReader reader ,PrintStream out){

	boolean ok =false;	

	// With no words on the line, help is shown instead of an error.
	if(arguments.length < 1) {

	    ok = true;
	    help("  ", out);
	    return;
	}

	// Commands match by prefix, and the first test that passes wins. A new command whose name
	// starts with an earlier prefix, such as "h" or "q", would be taken by that earlier branch
	// unless it is tested before it. "?rec" and "rec" never clash, because "?rec" starts with "?".
	if (  arguments[0].startsWith("startj") ) 
	    {
		ok = true;
		adminTools.startJNDI(out);
		return;

	    }

	// Only the transacted commands get the console reader, which is passed on to the publisher or
	// sender.
	if (  arguments[0].startsWith("tr_p") ) 
	    {
		ok = true;
		TransactedPubllisher(arguments, reader, out);
		return;

	    }


	if (  arguments[0].startsWith("tr_s") ) 
	    {
		ok = true;
		TransactedSender(arguments, reader, out);
		return;
	    }


	if (  arguments[0].startsWith("?j") ) 
	    {
		ok = true;
		adminTools.statOfJndi(out);
		return;
	    }

	if ( arguments[0].startsWith("stopj") ) 
	    {
		ok = true;
		adminTools.stopJNDI(out);
		return;
	    }

	if ( arguments[0].startsWith("startd")) 
	    {
		ok = true;
		adminTools.startDodwan(out);
		return;
	    }

	if ( arguments[0].startsWith("stopd") ) 
	    {
		ok = true;
		adminTools.stopDodwan(out);
		return;
	    }

	if ( arguments[0].startsWith("add") ) 
	    {
		ok = true;
		addDestination(arguments, out);
		return ; 
	    }

	if ( arguments[0].startsWith("?sta") ) 
	    {
		ok = true;
		queueStatus(arguments, out);
		return;
	    }

	if ( arguments[0].startsWith("?m") ) 
	    {
		ok = true;
		messageExist(arguments, out);
		return;
	    }

	if ( arguments[0].startsWith("?rec") ) 
	    {
		ok = true;
		queueReceiverExist(arguments, out);
		return;
	    }


	if ( arguments[0].startsWith("h") ) 
	    {
		ok = true;
		help("  ", out);
		return;
	    }

	if ( arguments[0].startsWith("pub") ) 
	    {
		ok = true;
		publish(arguments, out);
		return;
	    }

	// Any word starting with "q" reaches quitDodwan, which suspends the node.
	if (arguments[0].startsWith("q") ) 
	    {
		ok = true;
		adminTools.quitDodwan(out);
		return;
	    }

	if ( arguments[0].startsWith("sub") ) 
	    {
		ok = true;
		subscribe(arguments, out); 
		return;
	    }

	if ( arguments[0].startsWith("send") ) 
	    {
		ok = true;
		send(arguments, out);
		return;
	    }

	if ( arguments[0].startsWith("rec") ) 
	    {
		ok = true;
		receive(arguments, out);
		return;
	    }

	if ( arguments[0].startsWith("br") ) 
	    {
		ok = true;
		browse(arguments, out);
		return;
	    }

	if ( arguments[0].startsWith("ab") ) 
	    {
		ok = true;		
		about(arguments, out);		
		return;
	    }

	if ( arguments[0].startsWith("listd") ) 
	    {
		ok = true;		
		listDodwanSubscription(arguments, out);		
		return;
	    }

	if ( arguments[0].startsWith("listj") ) 
	    {
		ok = true;		
		listJMSSubscription(arguments, out);		
		return;
	    }

	if ( arguments[0].startsWith("del") ) 
	    {
		ok = true;		
		deleteDodwanSubscription(arguments, out);		
		return;
	    }

	// This is reached only when no prefix above matched, since every matching branch returns.
	if(!ok) {
	    out.println("  Wrong command, please use [h]elp for more informations");
	    return;
	}               
    }

	
    private void deleteDodwanSubscription(String[] arguments, PrintStream out){
	try{
	    String subscriptionID = ArgumentParsing.searchString("-n",arguments);
	    adminTools.deleteDodwanSubscription(out, subscriptionID);
	}
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();
	}
    }

    private void listJMSSubscription(String[] arguments, PrintStream out){
	adminTools.listJMSSubscription(out);
    }


    private void listDodwanSubscription(String[] arguments, PrintStream out){
	adminTools.listDodwanSubscription(out);
    }

    /**
     * Method that processes the command <br><code>
     * about</code>.
     * @param arguments an array of the command arguments, the first element is the command
     * @param out the output stream
     */

    private void about(String[] arguments, PrintStream out){
	String offset ="  ";
	out.println(offset+"This console is a test tool that can help you to run very simple JMS applications ");
	out.println(offset+ "I have used it for testing my JMS provider over dell netbooks");
	out.println(offset+"Good luck... sam");	
    }


    /**
     * Method that processes the command <code>
     * browse </code>. This function starts
     * a <code>Browser</code> 
     * asociated to the given <code> queue</code>, creating the queue
     * if it is not found in JNDI.
     * @param arguments an array of the command arguments, the first element is the command
     * @param out the output stream
     */
    private void browse(String[] arguments, PrintStream out){ 

	try{	
	    String queueid = null; 
	    queueid = ArgumentParsing.searchString("-q", arguments);
		
		
	    Context cntxt = ContextSingleton.getInstance();
	    // lookup returns a javax.jms.Destination. The cast below fails with a ClassCastException,
	    // caught further down, if another implementation is bound under this id.
	    Destination dest = cntxt.lookup(queueid);
		
		
	    Queue queue = null;
	    System.out.println(dest);
	    if(dest!=null)
		{			    
		    queue = new casa.joms.Queue((casa.joms.Destination) dest);
		}
	    // Unlike receive and send, browse creates a missing queue itself. It passes a null
	    // deadline, so the new queue has no deadline.
	    if(queue == null)
		queue = (Queue)adminTools.addDestination("queue", queueid, null);
	
	    new Browser().browse(queue, arguments, out);
	}
	catch(JMSException e){
	    out.println(e);
	    e.printStackTrace();		
	}
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();		
	}	
    }


    /**
     * Method that processes the command <code>
     * receive </code>. This function looks up the given <code>
     * queue</code> in JNDI and starts a <code>
     * Receiver</code> on it.
     * @param arguments an array of the command arguments, the first element is the command
     * @param out the output stream
     */

    private void receive(String[] arguments, PrintStream out){

	try{	
		

	    String queueid = null; 
	    queueid = ArgumentParsing.searchString("-q", arguments);
			
			
			
	    Context cntxt = ContextSingleton.getInstance();
	    Destination dest = cntxt.lookup(queueid);
		
		
	    Queue queue = null;
	    if(dest!=null)
		{			    
		    queue = new casa.joms.Queue((casa.joms.Destination) dest);
		}
	    // A queue missing from JNDI is reported and nothing is created, so the user must add it
	    // first.
	    if(queue == null)
		{
		    out.println("  There is no such queue in JNDI. Be sure that you have this queue in JNDI!!");
					
		    return;
		}
			
			
	    new Receiver().receive(queue, arguments, out);
	}
		
	catch(JMSException e){
	    out.println(e);
	    e.printStackTrace();		
	}
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();		
	}		
    }


    /**
     * Method that processes the command <code>
     * send </code>. This function looks up the given <code>
     * queue</code> in JNDI and sends a message to it with a <code>
     * Sender</code>.
     * @param arguments an array of the command arguments, the first element is the command
     * @param out the output stream
     */

    private void send(String[] arguments, PrintStream out){

	try{	
		
			
	    String queueid = null; 
	    queueid = ArgumentParsing.searchString("-q", arguments);
			

	    Context cntxt = ContextSingleton.getInstance();
	    Destination dest = cntxt.lookup(queueid);
			
			
	    Queue queue = null;

	    if(dest!=null)
		{			    
		    queue = new casa.joms.Queue((casa.joms.Destination) dest);
		}

	    if(queue == null)
		{
		    out.println("  There is no such queue in JNDI. Be sure that you have this queue in JNDI!!");
					
		    return;
		}	
	    new Sender().send(queue, arguments, out);

	}

	catch(JMSException e){
	    out.println(e);
	    e.printStackTrace();		
	}
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();		
	}		
    }


    /**
     * Method that processes the command <code>
     * subscribe </code>. This function looks up the given <code>
     * topic</code> in JNDI and subscribes to it with a <code>
     * Subscriber</code>.
     * @param arguments an array of the command arguments, the first element is the command
     * @param out the output stream
     */
    private void subscribe(String[] arguments, PrintStream out){
	try{	
	    String topicid = null; 
	    topicid = ArgumentParsing.searchString("-t", arguments);
			
			
	    Context cntxt = ContextSingleton.getInstance();
	    Destination dest = cntxt.lookup(topicid);
	    Topic topic = null;
	    if(dest!=null)
		{			    
		    topic = new casa.joms.Topic((casa.joms.Destination) dest);
		}
	    // A topic missing from JNDI is reported and nothing is created. tr_p and pub follow the
	    // same rule.
	    if(topic == null)
		{
		    out.println("  There is no such topic in JNDI. Be sure that you have this topic in JNDI!!");
					
		    return;
		}			
	    new Subscriber().subscribe(topic, arguments, out); 
	}
		
	catch(JMSException e){
	    out.println(e);
	    e.printStackTrace();		
	}
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();		
	}					
    }


    /**
     * Method that processes the command <code>
     * tr_p</code>.
     * @param arguments an array of the command arguments, the first element is the command
     * @param reader the input stream
     * @param out the output stream
     */
	
    private void TransactedPubllisher(String[] arguments, BufferedReader reader, PrintStream out){

	try{	
		
	    String topicid = null; 
	    topicid = ArgumentParsing.searchString("-t", arguments);

	
	    Context cntxt = ContextSingleton.getInstance();
	    Destination dest = cntxt.lookup(topicid);
	    Topic topic = null;
	    if(dest!=null)
		{			    
		    topic = new casa.joms.Topic((casa.joms.Destination) dest);
		}
	    if(topic == null)
		{
		    out.println("  There is no such topic in JNDI. Be sure that you have this topic in JNDI!!");
					
		    return;
		}
			
	    new TransactedPublisher().publish(topic, arguments, reader, out);
	}
		
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();		
	}					
    }

    /**
     * Method that processes the command <code>
     * tr_s</code>.
     * @param arguments an array of the command arguments, the first element is the command
     * @param reader the input stream
     * @param out the output stream
     */

    private void TransactedSender(String[] arguments, BufferedReader reader, PrintStream out){
	try{	
		
	    String queueid = null; 
	    queueid = ArgumentParsing.searchString("-q", arguments);
			
			
	    Context cntxt = ContextSingleton.getInstance();
	    Destination dest = cntxt.lookup(queueid);
		
		
	    Queue queue = null;
	    if(dest!=null)
		{			    
		    queue = new casa.joms.Queue((casa.joms.Destination) dest);
		}
	    if(queue == null)
		{
		    out.println("  There is no such queue in JNDI. Be sure that you have this queue in JNDI!!");
					
		    return;
		}	
	    new TransactedSender().send(queue, arguments, reader, out);
	}
		
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();		
	}		

    }


    /**
     * Method that processes the command
     * <code>
     * publish</code>.
     * @param arguments an array of the command arguments, the first element is the command
     * @param out the output stream
     */ 

    private void publish(String[] arguments, PrintStream out){

	try{	
	    String topicid = null; 
	    topicid = ArgumentParsing.searchString("-t", arguments);
			
	    Context cntxt = ContextSingleton.getInstance();
	    Destination dest = cntxt.lookup(topicid);
	    Topic topic = null;
	    if(dest!=null)
		{			    
		    topic = new casa.joms.Topic((casa.joms.Destination) dest);
		}
	    if(topic == null)
		{
		    out.println("  There is no such topic in JNDI. Be sure that you have this topic in JNDI!!");
					
		    return;
		}
		
	    new Publisher().publish(topic, arguments, out);					
	}
		
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();		
	}					
    }

    /**
     * Method that processes the command <code>
     * add </code> destination.
     * @param arguments an array of the command arguments, the first element is the command
     * @param out the output stream
     */

    private void addDestination(String[] arguments, PrintStream out){
	String type = null;
	String name = null;
	String ttl = null;
	Date deadline = null;
	boolean ttlexist =false;

	try{
	    type = ArgumentParsing.searchString("-t", arguments);
	    name = ArgumentParsing.searchString("-n", arguments);
		
	    // The scan compares case-insensitively, and searchString is called for "-ttl" only when
	    // that token is present. Without it, ttl stays null.
	    for(int i=0;i<arguments.length;i++){

		if(arguments[i].equalsIgnoreCase("-ttl"))
		    ttlexist=true;
	    }
	    if(ttlexist)
		ttl =  ArgumentParsing.searchString("-ttl", arguments);

	    // These checks repeat the type rule of AdminTools.addDestination so that the user gets a
	    // plain message instead of a JMSException.
	    if(type == null) 
		{
		    out.println("type can not be null");
		    return;
		}

	    if(!(type.equalsIgnoreCase("topic") || type.equalsIgnoreCase("queue") ))
		{
		    out.println("Type can be either topic or queue");
		    return;
		}

	    if(name == null)
		{
		    out.println("Name can not be null");
		    return;
		}
		
	    // -ttl is given in minutes and converted to milliseconds from now. For example, -ttl 5
	    // adds 5*60*1000 = 300000 ms. A non-numeric value throws NumberFormatException, which is
	    // printed by the catch below. With no -ttl, a topic still gets the configured TTL and a
	    // queue gets no deadline.
	    if(ttl!=null)
		deadline = new Date(System.currentTimeMillis() + (new Long(ttl).longValue()*60*1000));
				
	    adminTools.addDestination(type, name, deadline);
			
	    out.println("  The destination object has been created");
			
	}
		
	catch(Exception e){
	    out.println(e);
	}
    }
    /**
     * Method that processes the command <code>
     * ?status </code>. It displays informations about a given
     * queue like nb of <code>
     * QueueBrowsers</code>, <code>
     * QueueReceivers</code> and messages.
     * @param arguments an array of the command arguments, the first element is the command
     * @param out the output stream
     */  
    private void queueStatus(String[] arguments, PrintStream out){
	String queueID = null;
	try{
	    queueID = ArgumentParsing.searchString("-q", arguments);
	}
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();
	}
	if(queueID == null)
	    {
		out.println("Queue name can not be null");
		return;
	    }

	adminTools.queueStatus(queueID, out);
    }

    /**
     * Method that processes the command <code>
     * ?message
     * </code>. It displays informations about the existance of a given message in 
     * a local queue.
     * @param arguments an array of the command arguments, the first element is the command
     * @param out the output stream
     */  
    private void messageExist(String[] arguments, PrintStream out){
	String queueID = null;
	String messageID = null;

	try{
	    queueID = ArgumentParsing.searchString("-q", arguments);
	    messageID = ArgumentParsing.searchString("-n", arguments);		

	}
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();
	}
	if(queueID == null)
	    {
		out.println("Queue name can not be null");
		return;
	    }
	if(messageID == null)
	    {
		out.println("Message name can not be null");
		return;
	    }

	adminTools.messageExist(queueID, messageID, out);
    }

    /**
     * Method that processes the command <code>
     * ?receiver </code>. It displays informations about the existance
     * of a given queue receiver in a local queue.
     * @param arguments an array of the command arguments, the first element is the command
     * @param out the output stream
     */  
    private void queueReceiverExist(String[] arguments, PrintStream out){
	String queueID = null;
	String queueRecID = null;

	try{
	    queueID = ArgumentParsing.searchString("-q", arguments);
		
	    queueRecID = ArgumentParsing.searchString("-n", arguments);
		

	}
	catch(Exception e){
	    out.println(e);
	    e.printStackTrace();
	}
	if(queueID == null)
	    {
		out.println("Queue name can not be null");
		return;
	    }

	if(queueRecID == null)
	    {
		out.println("Message receiver name can not be null");
		return;
	    }
	adminTools.queueReceiverExist(queueID, queueRecID, out);
    }


}
