/*
 * Publishes a batch of text messages to a topic inside one transacted session, reading one message
 * per line from the reader. Each line takes the same flags as the single-message publisher: -p for
 * the payload, -s for comma-separated name=value attributes and -id for an identifier. Messages
 * are published as they are read, but under JMS transaction rules they are delivered only when the
 * session commits. Typing commit as the first word of a line ends the loop and triggers that
 * commit.
 */
package casa.joms.basic;

import casa.dodwan.util.ArgumentParsing;
import casa.joms.TextMessage;
import casa.joms.admin.AdminTools;
import casa.joms.jndi.ContextSingleton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

public class TransactedPublisher {
    public void publish(Topic topic, String[] args, BufferedReader reader, PrintStream out) {
        try {
            ContextSingleton.getInstance();
            AdminTools atools = new AdminTools();
            TopicConnectionFactory tcf = atools.createTopicConnectionFactory();
            TopicConnection tc = tcf.createTopicConnection();
            // The first argument makes the session transacted; JMS ignores the acknowledge mode
            // for transacted sessions.
            TopicSession ts = tc.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher tp = ts.createPublisher(topic);
            out.println("You can now enter every message in this form:");
            out.println("  [-p Message Payload] <-id Message ID> <-s Message Selector>");
            out.println("At the end you can type: \\ commit \\ for sending thoses messages");
            String line = reader.readLine();
            // Lines are split on single spaces, so "-p hello -id m1" gives the tokens -p, hello,
            // -id and m1.
            String[] argumunts = line.split(" ");
            boolean next = true;
            // Each pass handles the current line, then reads the next one and checks its first
            // token for commit. The first line is never checked, so commit typed there goes
            // through the missing-payload branch and another line is read.
            while (next) {
                boolean okP = false;
                for (int i = 0; i < argumunts.length; i++) {
                    if (argumunts[i].equalsIgnoreCase("-p")) {
                        okP = true;
                    }
                }
                // A line without -p publishes nothing; the method only reads the next line.
                if (!okP) {
                    out.println("Please enter the payload of the message using -p parameter");
                    out.println("Ok now enter this messages another time or commit if you want ;-)");
                    line = reader.readLine();
                    argumunts = line.split(" ");
                    if (argumunts[0].equalsIgnoreCase("commit")) {
                        next = false;
                    }
                } else {
                    String payload = ArgumentParsing.searchString("-p", argumunts);
                    // Reached when -p appears but no value is found for it; the line is skipped
                    // the same way.
                    if (payload == null) {
                        out.println("Please enter the payload of the message using -p parameter");
                        out.println("Ok now enter this messages another time");
                        line = reader.readLine();
                        argumunts = line.split(" ");
                        if (argumunts[0].equalsIgnoreCase("commit")) {
                            next = false;
                        }
                    } else {
                        String messageSelector = null;
                        boolean okMsgSel = false;

                        for (int i = 0; i < argumunts.length; i++) {
                            if (argumunts[i].equalsIgnoreCase("-s")) {
                                okMsgSel = true;
                            }
                        }
                        if (okMsgSel) {
                            messageSelector = ArgumentParsing.searchString("-s", argumunts);
                        }

                        String messageID = null;
                        boolean okMsgID = false;

                        for (int i = 0; i < argumunts.length; i++) {
                            if (argumunts[i].equalsIgnoreCase("-id")) {
                                okMsgID = true;
                            }
                        }
                        if (okMsgID) {
                            messageID = ArgumentParsing.searchString("-id", argumunts);
                        }

                        // Each message is created from the same session, so it joins the open
                        // transaction.
                        TextMessage msg = (TextMessage) ts.createTextMessage(payload);
                        if (okMsgSel) {
                            // For example, -s type=a,level=3 sets type to a and level to 3 on the
                            // descriptor.
                            String[] attrList = messageSelector.split(",");
                            for (int i = 0; i < attrList.length; i++) {
                                String[] attrValue = attrList[i].split("=");
                                msg.getDescriptor().setAttribute(attrValue[0], attrValue[1]);
                            }
                        }
                        if (messageID != null) {
                            msg.setJMSMessageID(messageID);
                        }
                        // This echo always goes to standard output, not to out.
                        System.out.println(msg);
                        // Inside the transaction this publish is held until commit rather than
                        // delivered now.
                        tp.publish(msg);
                        out.println("Enter the next message or commit for sending the messages");
                        // If the reader reaches end of stream, readLine returns null and the split
                        // throws, so the catch block runs and commit is never reached.
                        line = reader.readLine();
                        argumunts = line.split(" ");
                        if (argumunts[0].equalsIgnoreCase("commit")) {
                            next = false;
                        }
                    }
                }
            }
            // Delivers every message published since the session opened; lines rejected for a
            // missing payload added nothing.
            ts.commit();
            out.println("  Messages have been published");
        } catch (Exception e) {
            out.println("  " + e);
            e.printStackTrace();
        }
    }

    /**
     * Runs the publisher on a topic named koko, reading lines from standard input and writing to
     * standard output.
     */
    public static void main(String[] args) {
        Topic topic = new casa.joms.Topic("koko");
        TransactedPublisher pub = new TransactedPublisher();
        pub.publish(topic, args, new BufferedReader(new InputStreamReader(System.in)), System.out);
    }
}
