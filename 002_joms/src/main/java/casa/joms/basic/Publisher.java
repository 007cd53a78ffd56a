/*
 * Publishes one text message to a topic from command-line style arguments: -p gives the required
 * payload, -s gives comma-separated name=value attributes and -id gives a message identifier.
 * After parsing, a non-transacted topic session is opened through AdminTools and the message is
 * built, decorated and published once. A confirmation, or the caught exception, is then printed to
 * out.
 */
package casa.joms.basic;

import casa.dodwan.util.ArgumentParsing;
import casa.joms.TextMessage;
import casa.joms.admin.AdminTools;
import casa.joms.jndi.ContextSingleton;

import java.io.PrintStream;

import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

public class Publisher {
    public void publish (Topic topic,String[] args,PrintStream out) {
        try {
                String payload =ArgumentParsing.searchString("-p",args);
                // Without a payload nothing is connected or published; the method prints the hint
                // and returns.
                if (payload==null){
                    out.println("Please enter the payload of the message using -p parameter");
                    return;
                }
                String messageSelector = null;
                boolean okMsgSel = false;
            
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
                

            
                // Called only for its effect before the factory is obtained; the returned instance
                // is not kept.
                ContextSingleton.getInstance();
                AdminTools atools = new AdminTools();
                TopicConnectionFactory tcf = atools.createTopicConnectionFactory();
                TopicConnection tc = tcf.createTopicConnection();
                TopicSession ts=tc.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
                TopicPublisher tp=ts.createPublisher(topic);
                // The cast to this package's TextMessage gives access to getDescriptor, which
                // javax.jms.TextMessage does not have.
                TextMessage msg= (TextMessage) ts.createTextMessage(payload);
                if (okMsgSel) {
                    // For example, -s color=red,size=2 yields the pairs color/red and size/2, each
                    // stored as a descriptor attribute with a string value.
                    String[] attrList = messageSelector.split(",");
                    for (int i=0;i<attrList.length;i++){
                        String [] attrValue=attrList[i].split("=");
                        msg.getDescriptor().setAttribute(attrValue[0], attrValue[1]);
                    }
                }
                // setJMSMessageID is called only when -id supplied a value.
                if  (messageID!=null){
                    msg.setJMSMessageID(messageID); 
                } 
                tp.publish(msg);
                out.println("  Message has been published"); 
         return;
        } catch (Exception e) {
                out.println(e);
                e.printStackTrace();
        }
    }
}
