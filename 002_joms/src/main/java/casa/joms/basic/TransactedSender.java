/*
 * Sends a batch of text messages to a queue in one transacted session, taking one message per line
 * from the reader. Each line accepts -p for the required payload, -s for comma-separated
 * name=value attributes and -id for a message identifier. Messages are sent as they are read but,
 * under JMS transaction rules, become deliverable only when the session commits. The commit
 * happens after a line whose first word is commit.
 */
package casa.joms.basic;

import casa.dodwan.util.ArgumentParsing;
import casa.joms.TextMessage;
import casa.joms.admin.AdminTools;
import casa.joms.jndi.ContextSingleton;

import java.io.BufferedReader;
import java.io.PrintStream;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

public class TransactedSender {
    public void send(Queue queue, String[] args, BufferedReader reader, PrintStream out) {
        try {
            ContextSingleton.getInstance();
            AdminTools atools = new AdminTools();
            QueueConnectionFactory qcf = atools.createQueueConnectionFactory();
            QueueConnection qc = qcf.createQueueConnection();
            // true makes the session transacted, so sends are grouped until commit and the
            // acknowledge mode has no effect.
            QueueSession qs = qc.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
            QueueSender qSender = qs.createSender(queue);
            out.println("You can now enter every message in this form:");
            out.println("  [-p Message Payload] <-id Message ID> <-s Message Selector>");
            out.println("At the end you can type: \\ commit \\ for sending thoses messages");
            String line = reader.readLine();
            String[] argumunts = line.split(" ");
            boolean next = true;
            // The loop processes the line in hand, then reads the next one and stops if its first
            // token is commit. The very first line is not tested, so commit entered there falls
            // into the missing-payload branch and a further line is read.
            while (next) {
                boolean okP = false;
                // Presence of -p is tested ignoring case before its value is fetched.
                for (int i = 0; i < argumunts.length; i++) {
                    if (argumunts[i].equalsIgnoreCase("-p")) {
                        okP = true;
                    }
                }
                // With no -p the line is dropped without sending anything.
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
                    // -p was present but yielded no value, so the line is dropped as well.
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

                        TextMessage msg = (TextMessage) qs.createTextMessage(payload);
                        if (okMsgSel) {
                            // A value such as -s kind=x,rank=7 stores kind as x and rank as 7 in
                            // the message descriptor.
                            String[] attrList = messageSelector.split(",");
                            for (int i = 0; i < attrList.length; i++) {
                                String[] attrValue = attrList[i].split("=");
                                msg.getDescriptor().setAttribute(attrValue[0], attrValue[1]);
                            }
                        }
                        if (messageID != null) {
                            msg.setJMSMessageID(messageID);
                        }
                        // Printed to standard output even when out is another stream.
                        System.out.println(msg);
                        // Within the transaction this send is held back until commit.
                        qSender.send(msg);
                        out.println("Enter the next message or commit for sending the messages");
                        // At end of stream readLine returns null and the split throws, so control
                        // jumps to a catch block and the commit is skipped.
                        line = reader.readLine();
                        argumunts = line.split(" ");
                        if (argumunts[0].equalsIgnoreCase("commit")) {
                            next = false;
                        }
                    }
                }
            }
            // Makes all messages sent in this session deliverable together.
            qs.commit();
            out.println("  Messages have been published");
        } catch (JMSException e) {
            out.println("  " + e);
            e.printStackTrace();
        } catch (Exception e) {
            out.println("  " + e);
            e.printStackTrace();
        }
    }
}
