package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Selector;
import casa.dodwan.util.Sink;
import casa.dodwan.util.SinkListener;
import casa.dodwan.util.Verbosity;

import java.util.HashSet;
import java.util.Set;

/**
 * The MessageFilter class forwards to its sink only the messages whose
 * descriptor matches at least one of the selectors. When there is no
 * selector, every message is forwarded. Other messages are dropped.
 */

public class MessageFilter
  implements Sink<Message>,
             SinkListener<Message> {

  private Set<Selector<Descriptor>>  selectors_     = new HashSet<Selector<Descriptor>> ();
  private Sink<Message>              sink_;

  public Verbosity                   verbosity        = new Verbosity ();

  public MessageFilter (Sink<Message> sink) {
    setSink (sink);
  }

  public Set<Selector<Descriptor>> getSelectors () {
    return selectors_;
  }

  public Sink<Message> getSink () {
    return sink_;
  }

  public void clear () {
    selectors_.clear ();
  }

  public void addSelector (Selector<Descriptor> selector) {
    selectors_.add (selector);
  }

  public void setSink (Sink<Message> sink) {
    sink_ = sink;
  }

  public void write (Message message)
    throws Exception {
    boolean selected = selectors_ == null || selectors_.isEmpty ();
    Descriptor desc = message.getDescriptor ();
    for (Selector<Descriptor> selector : selectors_)
      selected = selected || selector.isMatchedBy (desc);
    if (verbosity.isEnabled ()) {
      System.out.println ("MessageFilter.write()" + message + ")");
      System.out.println ("  Selector is matched: " + selected);
    }
    if (selected)
      sink_.write (message);
  }
  
}
