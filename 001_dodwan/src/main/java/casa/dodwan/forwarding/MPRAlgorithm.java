package casa.dodwan.forwarding;

import casa.dodwan.util.Verbosity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * This class can be used to determine the 'Multi Point Relay' in a given node's
 * neighbourhood using a set of neighbours provided by a NeighbourhoodManager
 * @see NeighbourhoodManager
  */
public class MPRAlgorithm {
    /**
     * The name of the host on which this module is deployed and executed.
    */
    private String hostname_;
    /**
     * Holds the list of Multi Points Relays for the attached NeighbourhoodManager
    */
    private Set<String> mpr_;
    /**
     * Holds the names of the Neighbours reachable via the MPRs
    */
    private Set<String> reachedNeghViaMpr_;
    /**
     * The Neighbours Manager which holds the neighbouring information
     */
    private NeighbourhoodManager neighbourhoodManager_;
    /**
     * All the two hops neighbours in the neighbourhood
     */
    private Map<String, Set<String>> twoHopNeighbours_;
    
    public Verbosity verbosity = new Verbosity();


    /**
     * Create a MPR algorithm module for a node and its neighbourhood
     * @param hostname Host name of this node
     * @param nm The current neighbourhood of this node
     * @see NeighbourhoodManager
     */
    public MPRAlgorithm(String hostname, NeighbourhoodManager nm) {
        mpr_ = new HashSet<String>();
        reachedNeghViaMpr_ = new HashSet<String>();
        hostname_ = hostname;
        neighbourhoodManager_ = nm;
    }

    /**
     * Compute the MPRs of this node
     */
    public void computeMprs() {

        // Both result sets are emptied first, so each call starts from scratch and getMprs
        // reflects only the latest call.
        mpr_.clear();
        reachedNeghViaMpr_.clear();

        //The neighbourhood of this node is composed of two part :
        //1. a set n_1 of direct neighbours
        //2. a multi map n_2 assiociating with each direct neighbour another set of
        //   neighbours (the one you can reach via this direct neighbour)
        twoHopNeighbours_ = neighbourhoodManager_.getTwoHopsNeighbours();
        //n contains all the direct neighbours
        HashSet<String> n = new HashSet<String>(twoHopNeighbours_.keySet());
        //all the neighbours known by the neighbourhood manager
         reachedNeghViaMpr_= new HashSet<String>(neighbourhoodManager_.getNeighbours());
        //Initialy the multi points relays is empty
        //c holds the two hop neighbours already covered by the selected MPRs
        HashSet<String> c = new HashSet<String>();
        //N2, The two hop neighbours of this node. 
        HashMap<String, Set<String>> n2 = new HashMap(twoHopNeighbours_);
        //reverse_n2, 2 hop Neighbour to the list of direct Neighbours which reach this 2 hops neighbours. 
        HashMap<String, HashSet<String>> reverse_n2 = new HashMap<String, HashSet<String>>();

        //loop 1, Initialisation.
        // remove from N2 the direct neighbours and this node itself.
        // generate the reverse correlation N2.
        for (String i : n) {
            // Strip direct neighbours and this host, leaving only nodes two hops away. For
            // example, if this host is A, C is a direct neighbour and B announces {A, C, D}, only
            // D stays in B's set.
            Set<String> tmp = n2.get(i);
            tmp.removeAll(n);//drop the direct neighbours
            tmp.remove(hostname_);
            n2.put(i, tmp);       

            // reverse_n2 maps each two-hop node to every direct neighbour that reaches it, so one
            // node can collect several entries.
            for (String j : tmp) {
                HashSet<String> tmp2 = new HashSet<String>();
                if (reverse_n2.keySet().contains(j)) {
                    tmp2 = reverse_n2.get(j);
                    tmp2.add(i);
                    reverse_n2.put(j, tmp2);
                } else {
                    tmp2.add(i);
                    reverse_n2.put(j, tmp2);
                }
            }
        }

        // this loop picks the direct neighbours which are the only way to reach a 2 hops neighbour.
        for (String i : reverse_n2.keySet()) {
            // A two-hop node reached through exactly one neighbour forces that neighbour into the
            // MPR set, and c records everything that neighbour covers.
            if (reverse_n2.get(i).size() == 1) {
                String k = reverse_n2.get(i).iterator().next();
                mpr_.add(k);
                c.addAll(n2.get(k));
            }
        }
        // get rid of the 2hops neighbours already reachable.
        // now reverse_N2 only contain 2hop neighbours that are not covered.
        for (String j : c) {
            // After this, reverse_n2 holds only two-hop nodes that no forced MPR reaches.
            reverse_n2.remove(j);
        }


        // second loop of the algorithm
        // for each remaining two hop neighbour not yet covered, select the direct neighbour
        // reaching the most two hop neighbours.
        for (String i : reverse_n2.keySet() ) {
            if (c.contains(i)) continue;
            // Every candidate j reaches i, so its set has at least one entry and beats the
            // starting degree of 0; select is therefore never null. On a tie the first candidate
            // in hash order is kept.
            String select = null;
            int degree = 0;
            for (String j : reverse_n2.get(i)){ 
                if (n2.get(j).size() > degree) {
                    select = j;
                    degree = n2.get(j).size();
                }
            }
            mpr_.add(select);
            c.addAll(n2.get(select));
        }
    }

    /**
     * Gets the list of hosts reachable via the multi point relays
     * @return A Set of host names
     */
    public Set<String> getNeighboursViaMprs() {
        // Holds a copy of the manager's full set of direct and two-hop names taken at the last
        // computeMprs. It is empty before the first call.
        return  reachedNeghViaMpr_;
    }

    /**
     * Gets a list of the multi points relays for this host
     * @return A list of host names
     */
    public LinkedList<String> getMprs() {
        // Builds a new list on each call, so callers can change it without touching mpr_. Its
        // order follows the set's iteration order.
        LinkedList<String> tmp = new LinkedList<String>();
        tmp.addAll(mpr_);   
        return tmp;
    }

}
