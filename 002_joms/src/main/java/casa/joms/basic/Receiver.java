/*
 * Waits for one message from a queue and prints it. An optional -s value gives a selector and an
 * optional -n value names the consumer. A non-transacted queue session is opened through
 * AdminTools, a receiver is created, the connection is started, and the result of a single
 * blocking receive is printed to out.
 */
package casa.joms.basic;

import casa.dodwan.util.ArgumentParsing;
import casa.joms.QueueReceiver;
import casa.joms.admin.AdminTools;
import casa.joms.jndi.ContextSingleton;

import java.io.PrintStream;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;

public class Receiver {
    public void receive (Queue queue,String[] args,PrintStream out) {
        try {
                String messageSelector = null;
                boolean okMsgSel = false;
                String name = null;
                boolean okName = false;
                
                for (int i=0;i<args.length;i++) {
                    if (args[i].equalsIgnoreCase("-n")){
                        okName=true;
                        break;
                    }
                }
                if (okName){
                name =ArgumentParsing.searchString("-n",args);
                }
                for (int i=0;i<args.length;i++) {
                    if (args[i].equalsIgnoreCase("-s")){
                        okMsgSel = true;
                    }
                }
                if (okMsgSel){
                messageSelector =ArgumentParsing.searchString("-s",args);
                }
            
                ContextSingleton.getInstance();
                AdminTools atools = new AdminTools();
                QueueConnectionFactory qcf = atools.createQueueConnectionFactory();
                QueueConnection qc = qcf.createQueueConnection();
                QueueSession qs = qc.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
                // A null selector, used when -s is absent, leaves messages unfiltered; the cast to
                // this package's QueueReceiver makes setMessageConsumerID available.
                QueueReceiver qr = (QueueReceiver) qs.createReceiver(queue,messageSelector);
                if (okName){
                    qr.setMessageConsumerID(name);
                    
                }
                // Under JMS rules nothing reaches consumers until the connection is started, so
                // this must come before receive.
                qc.start();
                out.println("Waiting ....");
                // Without a timeout, receive blocks until a message arrives, so the method returns
                // only after one message or an exception.
                Message msg = qr.receive();
                out.println(msg);
         return;
        } catch (Exception e) {
                out.println(e);
                e.printStackTrace();
        }
    }
}
