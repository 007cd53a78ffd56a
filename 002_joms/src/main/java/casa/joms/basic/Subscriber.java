/*
 * Creates a durable subscription on a topic and prints the first message it receives. The -n value
 * becomes the subscription name, -s gives a selector, and -nolcl holds the noLocal flag. After
 * parsing, a non-transacted topic session is opened through AdminTools, the connection is started,
 * and one blocking receive is printed to out.
 */
package casa.joms.basic;

import casa.dodwan.util.ArgumentParsing;
import casa.joms.admin.AdminTools;
import casa.joms.jndi.ContextSingleton;

import java.io.PrintStream;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class Subscriber {
    public void subscribe(Topic topic, String[] args, PrintStream out) {
        try {
            String messageSelector = null;
            boolean noLocal = false;
            boolean okNoLocal = false;
            boolean okMsgSel = false;
            String name = null;
            boolean okName = false;

            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-n")) {
                    okName = true;
                    break;
                }
            }
            if (okName) {
                name = ArgumentParsing.searchString("-n", args);
            }
            // One pass looks for both -s and -nolcl, ignoring case.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-s")) {
                    okMsgSel = true;
                }
                if (args[i].equalsIgnoreCase("-nolcl")) {
                    okNoLocal = true;
                }
            }
            if (okMsgSel) {
                messageSelector = ArgumentParsing.searchString("-s", args);
            }

            if (okNoLocal) {
                // The Boolean string constructor yields true only for "true" in any letter case,
                // so -nolcl yes, or no value found, gives false.
                noLocal = new Boolean(ArgumentParsing.searchString("-nolcl", args));
            }

            ContextSingleton.getInstance();
            AdminTools atools = new AdminTools();
            TopicConnectionFactory tcf = atools.createTopicConnectionFactory();
            TopicConnection tc = tcf.createTopicConnection();
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // name stays null when -n is absent and is passed unchanged as the durable
            // subscription name.
            TopicSubscriber tsub = ts.createDurableSubscriber(topic, name, messageSelector, noLocal);
            // Started after the subscriber exists and before receive, since under JMS rules a
            // stopped connection delivers nothing.
            tc.start();
            out.println("Waiting ....");
            Message msg = tsub.receive();
            out.println(msg);
            return;
        } catch (Exception e) {
            out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Runs the subscriber against a topic named testTopic with the process arguments, printing to
     * standard output.
     */
    public static void main(String[] args) {

        try {
            Topic topic = new casa.joms.Topic("testTopic");
            Subscriber sub = new Subscriber();
            sub.subscribe(topic, args, System.out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
