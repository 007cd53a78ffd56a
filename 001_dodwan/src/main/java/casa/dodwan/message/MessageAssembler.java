package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.pubsub.PubSubListener;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Verbosity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reassembles received fragments into complete messages.
 */

public class MessageAssembler
  implements Sink<Message> {

  private Map<String, AssemblyLine>            map_        = new HashMap<String, AssemblyLine> ();
  private Processor<Message>                   processor_;
  private PubSubListener                       listener_   = null;

  public  Verbosity                            verbosity   = new Verbosity ();

  /**
   * Constructor. Creates a MessageAssembler with an initial specified
   * processor an a pub-sub plateform listener.
   */

  public MessageAssembler (Processor<Message> processor,
                           PubSubListener listener) {
    processor_ = processor;
    listener_  = listener;
  }

  /**
   * Returns the number of awaiting documents, whose all fragments have not been
   * received yet.
   */

  public int getNbDocuments () {
    return map_.size ();
  }

  /**
   * Returns the handler to which complete documents are given when assembled.
   */

  public Processor<Message> getProcessor () {
    return processor_;
  }
  
  /**
   * Returns all assembly lines of all the awaiting documents.
   */

  public Collection<AssemblyLine> getAssemblyLines () {
    return map_.values ();
  }

  /**
   * This is a helper function called by the {@link write} method.
   * Adds this fragment to an existing AssemblyLine or creates
   * a new AssemblyLine for this document.<br><br>
   *
   * When a new message is received, it checks for the key of the
   * document the fragment belongs to. It is used to cluster the
   * fragments by document.<br>
   * If this document already exists in the map (at least one fragment
   * has already been received), this fragment is added and checked
   * for completeness.<br>
   * Otherwise, if this document is not found, a new AssemblyLine
   * is created for this document.<br>
   * Each time a new fragment is received, the assembly line of the
   * document is checked to know if some fragments are still missing
   * or not.<br>
   * If a document is complete, then {@link MessageSAR#reassemble(Message[])}
   * is called to return the original larger message.<br>
   * The corresponding assembly line is then deleted and the assembled
   * message is sent to the associated handler.
   * 
   * @param fragment the received message fragment.
   */
  
  private void processFragment (Message fragment) throws Exception {
    if (verbosity.isEnabled ()) System.out.println ("  Processing a fragment");
    String docId = fragment.getDescriptor ().getOriginalDocumentId ();
    int    nbFrags = fragment.getDescriptor ().getNbFragments ();
    int    fragId = fragment.getDescriptor ().getFragmentId ();
    if (docId == null) {
      if (verbosity.isEnabled ())
        System.out.println ("  Abort: " +
                            "the original document id is missing");
      return;
    }
    if (nbFrags <= 0 || fragId < 0 || fragId >= nbFrags) {
      if (verbosity.isEnabled ())
        System.out.println ("  Abort: " +
                            "invalid fragment id or number of fragments");
      return;
    }

    /**
     * Check if the document has already been received
     * or otherwise create the assembly line
     */

    AssemblyLine assemblyLine = null;
    if (map_.containsKey (docId)) {
      assemblyLine = map_.get (docId);
      /**
       * Check NULL values to prevent document from being assembled when it is complete
       * or avoid double reassembly
       */
      if (assemblyLine == null) {
        if (verbosity.isEnabled ())
          System.out.println ("  Abort: " +
                              "the document has already been processed");
        return;
      }
    }
    else {
      if (verbosity.isEnabled ())
        System.out.println ("  Initiating a new assembly line for document '" + docId + "'");
      assemblyLine = new AssemblyLine (docId, nbFrags);
      map_.put (docId, assemblyLine);
    }

    /**
     * Check consistency
     */

    if (nbFrags != assemblyLine.getNbFragments ()) {
      if (verbosity.isEnabled ())
        System.out.println ("  Abort: " +
                            "invalid number of fragments");
      return;
    }

    /**
     * Process the fragment in its assembly line
     */
    
    if (! assemblyLine.containsFragment (fragId)) {
      if (verbosity.isEnabled ())
        System.out.println ("  Processing fragment " + fragId +
                            "/" + nbFrags +
                            " in the assembly line of document '" + docId + "'");
      assemblyLine.put (fragment);
      int nbMissingFrags = assemblyLine.getNbMissingFragments ();
      Logger.log ("pubsub", "< fragment(id=" + docId + ")");
      if (listener_ != null)
        listener_.newFragmentReceived (docId,
                                       nbFrags,
                                       nbMissingFrags,
                                       fragment.getDescriptor (),
                                       processor_);
    }

    /**
     * Check if the document is complete:
     *   if not, then we're done (wait for more fragments)
     *   if so, then assemble it, notify the listener and continue.
     */
    
    if (assemblyLine.assemblyComplete ()) {
      
      if (verbosity.isEnabled ())
        System.out.println ("  Assembly complete for document '" + docId + "'\n"
                            + "  Writing sequence");
      
      /**
       * Reassemble document and give the result to the message processor.
       */
      
      if (processor_ != null) {
        Message       fragments []   = assemblyLine.getFragments ();
        byte          payload []     = MessageSAR.reassemble (fragments);
        Descriptor    descriptor     = new Descriptor (fragments [0].getDescriptor ());
        descriptor.setDocumentId (docId);
        Logger.log ("pubsub", "< message(id=" + docId + ")");
        Message       msg            = new Message (descriptor, payload);
        processor_.process (msg);
        if (listener_ != null)
          listener_.newMessageReceived (msg, processor_);
      }

      /**
       * Keep the document id without its assembly line, so that a later
       * copy of the document is not assembled again.
       */
      
      map_.put (docId, null);
    }

  }
  
  public String toString () {
    return "MessageAssembler(nbAssemblyLines=" + String.valueOf (map_.size ()) +
      ", " + "processor= " + processor_ + ")";
  }

  /**
   * This is the core of the MessageAssembler class.
   * It is called when a new message is received.<br>
   * In this method, we add a new fragment to the assembler.<br>
   * This message can belong to a document which has already been sent
   * partially, or this message can be part of a new document.<br>
   * The procedure is then to simply check if there exists
   * an awaiting document or to create a new one from this fragment.
   */
  
  public void write (Message message) throws Exception {
    if (map_.containsKey (message.getDescriptor ().getOriginalDocumentId ())
        & map_.get (message.getDescriptor ().getOriginalDocumentId ()) == null)
    {
      if (verbosity.isEnabled ())
        System.out.println ("Message already processed");
      return;
    }
    if (verbosity.isEnabled ()) {
      String key = message.getDescriptor ().getKey ();
      System.out.println ("MessageAssembler.write('" +
                          key +
                          "')");
    }
    processFragment (message);
  }
  
}
