package casa.dodwan.message;

import casa.dodwan.util.Processor;

/**
 * The VerboseAssemblyListener prints the events to the standard output.
 */

public class VerboseAssemblyListener
  implements Processor<AssemblyEvent> {
  
  /**
   * Creates a new VerboseAssemblyListener.
   */

  public VerboseAssemblyListener () {}

  /**
   * Processes the AssemblyEvent by printing its content to the standard output.
   */

  public void process (AssemblyEvent event) {
    System.out.println ("WARNING! CLASS VerboseAssemblyListener IS OBSOLETE.");
    System.out.println ("VerboseAssemblyListener.process(" + event + ")");
  }

}
