/*
 * Relays messages by one of two schemes chosen by the descriptor's forwarder type. With "MPR",
 * each named relay swaps the relay list for its own multipoint relays; with "SR", a fixed relay
 * list is walked in order. Short cache announces go out by MPR. On receipt they feed the
 * NeighbourhoodManager and store the path they took, which a later cache request to that source
 * uses as its SR route.
 */
package casa.dodwan.forwarding;

import casa.dodwan.message.Message;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MPRSRProtocol extends ForwardingProtocol<Message> {
    /**
     * Hop budget put on each MPR message sent here; forward reads its own count from the
     * descriptor instead.
     */
    private int hopsToLive = 3;
    private String hostName_;
    private MPRAlgorithm mpr_;
    private NeighbourhoodManager neighbourhoodManager_;
    private Map<String, List<String>> sourceRoute_;

    public MPRSRProtocol(String hostname) {
        hostName_ = hostname;
        neighbourhoodManager_ = new NeighbourhoodManager(hostName_);
        mpr_ = new MPRAlgorithm(hostName_, neighbourhoodManager_);
        sourceRoute_ = new HashMap<String, List<String>>();
    }

    @Override
    public void forward(Message message) {
        boolean forward = false;
        List<String> forwarders = new LinkedList<String>();
        forwarders.addAll(message.getDescriptor().getForwarders());

        List<String> relays = new LinkedList<String>();
        relays.addAll(message.getDescriptor().getRelays());

        String forwarderType = message.getDescriptor().getForwarderType();
        int hopsToLive = message.getDescriptor().getHopsToLive();
        // Lowered at each hop before any check. For a message sent with 3, the first relay sees 2
        // and names its MPRs; the next sees 1 and passes the message on with no relays, so no node
        // forwards it further.
        hopsToLive--;

        if (relays.size() > 0 && relays.contains(hostName_)) {
            if (forwarderType.equals("MPR")) {
                // Cleared first so that a spent budget leaves the message with no relays.
                relays.clear();
                ((LinkedList<String>) forwarders).addFirst(hostName_);
                if (hopsToLive > 1) {
                    relays = mpr_.getMprs();
                }
                forward = true;
            } else if (forwarderType.equals("SR")) {
                // Only the relay at the head of the route forwards and removes itself; hopsToLive
                // is lowered but never checked on this path.
                if (((LinkedList<String>) relays).getFirst().equals(hostName_)) {
                   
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
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void receive(Message message) {
  
        String serviceType = message.getDescriptor().getServiceType();
        if (serviceType != null && serviceType.equals("service/cache/announce/short")) {

            // forwarders lists relays most recent first, so it is the path back toward the source,
            // starting with the nearest hop. send later uses it once as the relay list of a request
            // to that source.
            sourceRoute_.put(message.getDescriptor().getSource(), message.getDescriptor().getForwarders());
            // Empty forwarders means the announce came straight from its source, so only one-hop
            // announces add neighbour data, and this node's own announces are skipped.
            if (message.getDescriptor().getForwarders().isEmpty() && !message.getDescriptor().getSource().equals(hostName_)) {

                try {
                    neighbourhoodManager_.write(message);
                } catch (Exception e) {
                }

            }
        }
        // forward rewrites the descriptor it is given, so it gets a clone and the original goes to
        // the input sink afterwards.
        forward((Message) message.clone());   

        try {

            inputSink.sink_.write(message);   

        } catch (Exception e) {
        }

    }

    @Override
    public void send(Message message) {
     
        String serviceType = message.getDescriptor().getServiceType();
        if (serviceType != null && serviceType.equals("service/cache/request")) {

            // For example, an announce that arrived with forwarders [B, A] gives relays [B, A] and
            // a budget of 2: B forwards first, then A.
            message.getDescriptor().setForwarderType("SR");
            List<String> forwarders = new LinkedList<String>();
            message.getDescriptor().setForwarders(forwarders);

            List<String> relays = new LinkedList<String>();
            if (sourceRoute_.containsKey(message.getDescriptor().getDestination())) {
                relays = sourceRoute_.get(message.getDescriptor().getDestination());
                // Each stored route serves one request; with none the relay list stays empty and
                // no node forwards the request.
                sourceRoute_.remove(message.getDescriptor().getDestination());
            }
            message.getDescriptor().setRelays(relays);
            message.getDescriptor().setHopsToLive(relays.size());

            try {
                outputSink.sink_.write(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else {


            if (serviceType != null && serviceType.equals("service/cache/announce/short")) {

                // computeMprs must run before reset, since it reads the neighbourhood gathered
                // since the last announce; reset then starts a new round of collection.
                mpr_.computeMprs();
                message.getDescriptor().setNeighbours(neighbourhoodManager_.getDirectNeighbours());
                neighbourhoodManager_.reset();
            }
            List<String> forwarders = new LinkedList<String>();
            message.getDescriptor().setForwarders(forwarders);

            message.getDescriptor().setForwarderType("MPR");
            message.getDescriptor().setRelays(mpr_.getMprs());

            message.getDescriptor().setHopsToLive(hopsToLive);
            try {
                outputSink.sink_.write(message);
            } catch (Exception e) {
                System.out.println("ERROR ERROR ERROR ERROR ");
                e.printStackTrace();
            }
        }
    }
}
