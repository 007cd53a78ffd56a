/*
 * Sends one text message to a queue from command-line style arguments: -p carries the required
 * payload, -s carries comma-separated name=value attributes and -id carries a message identifier.
 * Once the flags are read, a non-transacted queue session is opened through AdminTools. The
 * message is built, decorated and sent once, and a confirmation or the caught exception is written
 * to out.
 */
package casa.joms.basic;

import casa.dodwan.util.ArgumentParsing;
import casa.joms.TextMessage;
import casa.joms.admin.AdminTools;
import casa.joms.jndi.ContextSingleton;

import java.io.PrintStream;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

public class Sender {
    public void send (Queue queue,String[] args,PrintStream out) {
        try {
                String payload =ArgumentParsing.searchString("-p",args);
                // A missing payload stops the method here, before any connection or session is
                // created.
                if (payload==null){
                    out.println("Please enter the payload of the message using -p parameter");
                    return;
                }
                String messageSelector = null;
                boolean okMsgSel = false;
            
                // Each flag scan ignores case and runs over the whole array; the value is fetched
                // only when the flag was seen, so absent flags leave the variables null.
                for (int i=0;i<args.length;i++) {
                     if (args[i].equalsIgnoreCase("-s")){
                         okMsgSel = true;
                     }
                }
                if (okMsgSel){
                    messageSelector =ArgumentParsing.searchString("-s",args);
                }
                
                String messageID = null;
                boolean okMsgID = false;
            
                for (int i=0;i<args.length;i++) {
                     if (args[i].equalsIgnoreCase("-id")){
                         okMsgID = true;
                     }
                }
                if (okMsgID){
                    messageID =ArgumentParsing.searchString("-id",args);
                }
                

            
                ContextSingleton.getInstance();
                AdminTools atools = new AdminTools();
                QueueConnectionFactory qcf = atools.createQueueConnectionFactory();
                QueueConnection qc = qcf.createQueueConnection();
                QueueSession qs = qc.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
                QueueSender qSender=qs.createSender(queue);
                // Casting to this package's TextMessage exposes getDescriptor, which the javax.jms
                // interface lacks.
                TextMessage msg= (TextMessage) qs.createTextMessage(payload);
                if (okMsgSel) {
                    // With -s prio=high,zone=a the loop stores prio as high and zone as a on the
                    // message descriptor.
                    String[] attrList = messageSelector.split(",");
                    for (int i=0;i<attrList.length;i++){
                        String [] attrValue=attrList[i].split("=");
                        msg.getDescriptor().setAttribute(attrValue[0], attrValue[1]);
                    }
                }
                if  (messageID!=null){
                    msg.setJMSMessageID(messageID); 
                }
               
                // The session is not transacted, so this send takes effect at once with no commit
                // step.
                qSender.send(msg);
                out.println("  The message has been sended"); 
         return;
        } catch (Exception e) {
                out.println(e);
                e.printStackTrace();
        }
    }
}
