package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Compressor;
import casa.dodwan.util.Sink;
import casa.dodwan.util.StringGenerator;
import casa.dodwan.util.Time;
import casa.dodwan.util.Verbosity;

import java.util.Date;

/**
 * This class is used to fragment a document
 * into several document fragments and to reassemble these
 * pieces into the original document.
 */

public class MessageSAR {

  public static Verbosity verbosity = new Verbosity ();
  
  /**
   * Splits a message into fragments and writes them to the sink.<br>
   *
   * The payload of the message is compressed, then cut into fragments
   * of at most threshold bytes; only the last fragment may be smaller.<br>
   * Each fragment gets a copy of the message's descriptor, with the
   * original document ID (generated if missing), its own document ID
   * (original ID extended with the fragment index), its fragment index
   * and the total number of fragments.
   */

 public static void fragment (Message message,
                              int threshold,
                              Sink<Message> sink)
   throws Exception {

   Descriptor descriptor = message.getDescriptor ();
   byte []    payload    = message.getPayload ();
   
   if (verbosity.isEnabled ())
     System.out.println ("MessageSAR.fragment()");

   /**
    * Generate new document id.
    */

   String docId = descriptor.getDocumentId ();
   if (docId == null) docId = StringGenerator.getGenerator ().newString ();
        
   /**
    * Update the _cacheable and _cancelled flags.
    */

   String cachable = descriptor.getAttribute ("_cachable");
   if (cachable == null) {
     descriptor.setAttribute ("_cachable", "true");
   }
   descriptor.setAttribute ("_cancelled", "false");

   /**
    * Record the original document id so that the fragments can be
    * gathered again on reception.
    */

   descriptor.setOriginalDocumentId (docId);

   byte [] compressedPayload = Compressor.compress (payload);
   int fragmentSize = threshold;
   int nbFrags = (compressedPayload.length + fragmentSize - 1) / fragmentSize;

   /**
    * Start of the SAR procedure.
    */

   byte [] buffer = null;
   int     curLength = 0;
   
   for (int fragId = 0; fragId < nbFrags; fragId++) {
      
     Message frag = new Message (new Descriptor (descriptor));
     Descriptor desc = frag.getDescriptor ();
     desc.setDate (new Date (Time.currentTimeMillis ()));
     desc.setDocumentId (docId + "-" + fragId);
     desc.setFragmentId (fragId);
     desc.setNbFragments (nbFrags);

     if (fragId < nbFrags - 1)
       curLength = fragmentSize;
     else
       curLength = compressedPayload.length - fragId * fragmentSize;

     buffer = new byte [curLength];
     System.arraycopy (compressedPayload,
                       fragId * fragmentSize,
                       buffer,
                       0,
                       curLength);
     frag.setPayload (buffer);
     
     sink.write (frag);
     
   }

   if (verbosity.isEnabled ())
     System.out.println ("   Done");
         
 }
  
  /**
   * Called once all the fragments of a document have been received.
   * Concatenates the payloads of the fragments in array order and
   * returns the decompressed result, or null if there is no fragment.<br><br>
   * @param fragments the fragments of the document, ordered by fragment index.
   */

  public static byte [] reassemble (Message [] fragments)
    throws Exception {

    if (verbosity.isEnabled ())
      System.out.print ("MessageSAR.reassemble()");
  
    int  nbFragments = fragments.length;
    int  payloadSize = 0;
    
    for (Message frag : fragments)
      payloadSize += frag.getPayload ().length;

    byte [] payload = new byte [payloadSize];
    int  offset = 0;

    if (nbFragments == 0) return null;

    /**
     * Extract payload of fragments
     */
    
    for (int fragId = 0; fragId < nbFragments; fragId++) {
      Message frag = fragments [fragId];
      System.arraycopy (frag.getPayload (),
                        0,
                        payload,
                        offset,
                        frag.getPayload ().length);
      offset += frag.getPayload ().length;
    }

    byte [] decompressedPayload = Compressor.uncompress (payload);

    if (verbosity.isEnabled ())
      System.out.println ("   Done");
    
    return decompressedPayload;
    
  }
  
}
