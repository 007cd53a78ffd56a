package casa.dodwan.forwarding;

import casa.dodwan.message.Message;
import casa.dodwan.util.Sink;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NeighbourhoodManager implements Sink<Message> {
    /** Name of the host on which this module is running **/
    private String hostName_;
    private Map<String, Set<String>> neighbours_;
    private Set<String> allNeighbours_;

    public NeighbourhoodManager(String hostname) {
        hostName_=hostname;
        neighbours_ = new HashMap<String, Set<String>>();
        allNeighbours_=new HashSet<String>();
    }

    /**
     * Adds a list of neighbours from one node announce.
     * @param announce
     */
    private void add(Message announce) {
        String hostName = announce.getDescriptor().getSource();
        
         Set<String> neighbours = announce.getDescriptor().getNeighbours();
   
         // An announce without a neighbour set still records its source in allNeighbours_, but not
         // among the direct neighbours.
         if(neighbours!=null){
            // A later announce from the same source replaces its earlier set.
            neighbours_.put(hostName, neighbours);
         }

            allNeighbours_.add(hostName);
            if(neighbours!=null){
                allNeighbours_.addAll(neighbours);
            }

            
    }

/**
 * Get the NeighbouhoodManager all neighbour set ie the direct and 2 hops neighbours.
 */
    public Set<String> getNeighbours(){
        // This returns the live set rather than a copy, so reset also empties what a caller holds.
        return    allNeighbours_;
    }

    /**
     * Get the NeighbouhoodManager direct neighbour.
     */
public Set<String> getDirectNeighbours(){
        // This is a live key view, so it changes with later announces and reset.
        return  neighbours_.keySet();
    }

    public Map<String,Set<String>> getTwoHopsNeighbours(){
        return  neighbours_;
    }


    public void reset() {
    // Called once per announce round, after MPRs are computed and neighbours are attached.
    neighbours_.clear();
    allNeighbours_.clear();
    }

    @Override
    public void write(Message announce) throws Exception {
        add(  announce);
    }
}
