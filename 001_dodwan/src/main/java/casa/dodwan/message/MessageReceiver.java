package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.pubsub.PubSubListener;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Verbosity;

/**
 * This class receives messages, keeps those matching a pattern and
 * hands them to a MessageAssembler, which rebuilds the complete
 * documents and gives them to the processor.
 */

public class MessageReceiver
  implements Sink<Message> {
  
  private Descriptor                             pattern_;
  private MessageAssembler                       assembler_;
  public Verbosity                               verbosity  = new Verbosity ();

  /**
   * Creates a MessageReceiver with the specified pattern and
   * processor, also specifying the pub-sub plateform listener.
   */

  public MessageReceiver (Descriptor pattern,
                          Processor<Message> processor,
                          PubSubListener listener)
    throws Exception {
    pattern_   = pattern;
    assembler_ = new MessageAssembler (processor, listener);
  }

  /**
   * Returns the pattern.
   */

  public Descriptor getPattern () {
    return pattern_;
  }

  /**
   * Returns the MessageAssembler associated to this object.
   */

  public MessageAssembler getAssembler () {
    return assembler_;
  }

  /**
   * Converts the MessageReceiver into a string.
   */

  public String toString () {
    return "MessageReceiver(pattern=" + pattern_ + ", " + "processor=" + assembler_ + ")";
  }

  /**
   * Handles a new message. If there is no pattern or the message matches
   * the pattern, it is passed to the assembler.
   */

  public void write (Message msg)
    throws Exception {
    if (verbosity.isEnabled ()) {
      String docId = msg.getDescriptor().getDocumentId ();
      System.out.println ("MessageReceiver.write" + "('" + docId + "')");
    }
    if (pattern_ == null || msg.getDescriptor ().matches (pattern_)) {
      if (verbosity.isEnabled ())
        System.out.println ("  Accepted matching document");
      assembler_.write (msg);
    }
  }

}
