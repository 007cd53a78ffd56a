/*
 * Relays messages by MPR flooding or SR source routing, as chosen by the descriptor's forwarder
 * type, and gives MPR floods a second chance. Every non-request message sent here carries, in
 * "_ngh2", the neighbour set from this node's last MPR computation. A node remembers the sources
 * it relayed MPR traffic for until its own next announce. When an MPR message with no relays
 * arrives whose last relay is one of them, the node re-floods it through its own MPRs if the
 * carried set lacks any node in its own set. Received announces build the neighbourhood and the SR
 * routes that cache requests later follow.
 */
package casa.dodwan.forwarding;

import casa.dodwan.message.Message;
import casa.dodwan.util.DataFormatting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MPRSRProtocolV2 extends ForwardingProtocol<Message> {

    /**
     * With 2, the first MPR lowers the count to 1 and passes the message on with no relays, which
     * sends receivers into the second-chance branch of forward.
     */
    private int hopsToLive = 2;
    private String hostName_;
    //Sources for which this node acted as an MPR.
    private Set<String> mprFor_=new HashSet<String>();
    private MPRAlgorithm mpr_;
    private NeighbourhoodManager neighbourhoodManager_;
    private Map<String, List<String>> sourceRoute_;


    public MPRSRProtocolV2(String hostname) {
        hostName_ = hostname;
        neighbourhoodManager_ = new NeighbourhoodManager(hostName_);
        mpr_ = new MPRAlgorithm(hostName_, neighbourhoodManager_);
        sourceRoute_ = new HashMap<String, List<String>>();
    }

    @Override
    public void forward(Message message) {
        boolean forward = false;
        System.out.print(" "+"Forwarding task " + hostName_+" ");
        List<String> forwarders = new LinkedList<String>();
        forwarders.addAll(message.getDescriptor().getForwarders());

        List<String> relays = new LinkedList<String>();
        relays.addAll(message.getDescriptor().getRelays());

        String forwarderType = message.getDescriptor().getForwarderType();
        int hopsToLive = message.getDescriptor().getHopsToLive();
        // Lowered on every call, including the second-chance branch, where it is not checked.
        hopsToLive--;

        System.out.print(" "+"ttl " + hopsToLive+" ");
        if (relays.size() > 0) {
            if (relays.contains(hostName_)) {

                if (forwarderType.equals("MPR")) {
                     // Kept until this node's next announce; the relay-less branch below matches a
                     // message's last relay against these names.
                     mprFor_.add(message.getDescriptor().getSource());
                    System.out.print(" "+forwarderType+" ");
                    relays.clear();
                    ((LinkedList<String>) forwarders).addFirst(hostName_);
                    // With budget left, this node's own MPRs become the next relays; otherwise the
                    // cleared list goes out empty.
                    if (hopsToLive > 1) {
                        relays = mpr_.getMprs();
                    }
                    forward = true;
                } else if (forwarderType.equals("SR")) {

                    // Only the relay at the head of the route forwards, removes itself and joins
                    // the front of forwarders; a relay further down waits for its turn.
                    if (((LinkedList<String>) relays).getFirst().equals(hostName_)) {    
                        System.out.print(" "+forwarderType+" ");
                        relays.remove(hostName_);
                        ((LinkedList<String>) forwarders).addFirst(hostName_);
                        forward = true;
                    }
                }
                message.getDescriptor().setLastRelay(hostName_);
                message.getDescriptor().setForwarders(forwarders);
                message.getDescriptor().setRelays(relays);
                message.getDescriptor().setHopsToLive(hopsToLive);

                if (forward == true) {

                    try {
                        outputSink.sink_.write(message);
                        System.out.print(" "+"end.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else  {
            // A message with no relays is reconsidered only when it is an MPR flood; SR messages
            // stop here.
            if (forwarderType.equals("MPR")) {
                System.out.print("mprFor ");
                // The node that last relayed it must be one this node relayed MPR traffic for, and
                // this node must not already be on its path.
                if(mprFor_.contains(message.getDescriptor().getLastRelay())&&!message.getDescriptor().getForwarders().contains(hostName_)){
           
                    // "_ngh2" is set by the sender's send and not rewritten by relays, so the
                    // sender's set is compared with this node's. For example, sender {A, B}
                    // against local {A, B, C} misses C, so the message is re-flooded.
                    String reaches=message.getDescriptor().getAttribute("_ngh2");
                    Set<String> neigh= DataFormatting.splitToSet(reaches, ",");
                    //checks if all 2 hop neighbours are covered.
                    System.out.print(!neigh.containsAll(mpr_.getNeighboursViaMprs()));
                    if(!neigh.containsAll(mpr_.getNeighboursViaMprs())){
                        relays.clear();
                        // Unlike the branch above, the relays become the local MPRs whatever hops
                        // remain.
                        relays = mpr_.getMprs();
                        message.getDescriptor().setLastRelay(hostName_);
                        ((LinkedList<String>) forwarders).addFirst(hostName_);
                        message.getDescriptor().setForwarders(forwarders);
                        message.getDescriptor().setRelays(relays);
                        message.getDescriptor().setHopsToLive(hopsToLive);
                        System.out.print(" "+"From "+message.getDescriptor().getSource()+ "Forwarders : "+message.getDescriptor().getForwarders());
                        try {
                            outputSink.sink_.write(message);
                           
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void receive(Message message) {
        System.out.print("Receive task " + hostName_+" ");

        String serviceType = message.getDescriptor().getServiceType();
        if (serviceType != null && serviceType.equals("service/cache/announce/short")) {

            sourceRoute_.put(message.getDescriptor().getSource(), message.getDescriptor().getForwarders());
            // Empty forwarders means the announce came straight from its source, so only one-hop
            // announces feed the neighbourhood, and this node's own announces are skipped.
            if (message.getDescriptor().getForwarders().isEmpty() && !message.getDescriptor().getSource().equals(hostName_)) {

                try {
                    neighbourhoodManager_.write(message);
                } catch (Exception e) {
                }
            }
        }
        // forward rewrites the descriptor it is given, so it gets a clone and the original then
        // goes to the input sink.
        forward((Message) message.clone());


        try {
            
            System.out.print("before input " + message.getDescriptor().getDocumentId());

            inputSink.sink_.write(message);
            System.out.println(" END ;-)");
        } catch (Exception e) {
        }

    }

    @Override
    public void send(Message message) {

        String serviceType = message.getDescriptor().getServiceType();
        if (serviceType != null && serviceType.equals("service/cache/request")) {

            System.out.print(" "+message.getDescriptor().getDocumentId()+" Send task " + hostName_+" ");
            // Requests follow the route saved from the destination's last short announce; for
            // example, forwarders [B, A] make B relay first, then A. The route is removed after
            // one use, and without one the relay list is empty and no node forwards the request.
            message.getDescriptor().setForwarderType("SR");

            List<String> forwarders = new LinkedList<String>();
            message.getDescriptor().setForwarders(forwarders);

            List<String> relays = new LinkedList<String>();
            if (sourceRoute_.containsKey(message.getDescriptor().getDestination())) {
                relays = sourceRoute_.get(message.getDescriptor().getDestination());
                sourceRoute_.remove(message.getDescriptor().getDestination());
            }
            System.out.print(" "+"relay " + relays+" ");
            message.getDescriptor().setRelays(relays);
            message.getDescriptor().setHopsToLive(relays.size());
            System.out.print("htl "+message.getDescriptor().getHopsToLive() +" ");
            try {
                outputSink.sink_.write(message);
                System.out.print(" "+"end.");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else {

            if (serviceType != null && serviceType.equals("service/cache/announce/short")) {
                System.out.print("sannounce ");

                // MPRs must be computed before reset clears the neighbourhood they are built from;
                // mprFor_ is cleared with it so a new round starts.
                mpr_.computeMprs();
                message.getDescriptor().setNeighbours(neighbourhoodManager_.getDirectNeighbours());
                neighbourhoodManager_.reset();
                mprFor_.clear();

            }
            List<String> forwarders = new LinkedList<String>();
            message.getDescriptor().setForwarders(forwarders);
            message.getDescriptor().setForwarderType("MPR");
            message.getDescriptor().setRelays(mpr_.getMprs());
            message.getDescriptor().setHopsToLive(hopsToLive);
            System.out.print("Reaches neighbours : "+ mpr_.getNeighboursViaMprs());
            // Comma-joined, and read back by receivers in the relay-less branch of forward.
            message.getDescriptor().setAttribute("_ngh2", DataFormatting.toString(mpr_.getNeighboursViaMprs(),","));
            try {
                outputSink.sink_.write(message);
                System.out.print(" "+"end.");
            } catch (Exception e) {
                System.out.println("ERROR ERROR ERROR ERROR ");
                e.printStackTrace();
            }
        }
    }
}
