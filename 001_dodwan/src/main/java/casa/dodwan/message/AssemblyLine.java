package casa.dodwan.message;

import casa.dodwan.util.Verbosity;

/**
 * Collects the fragments of a document until all of them have been received.
 */

public class AssemblyLine {
  
  private Message[] fragments_;
  private String    key_;
  private int       missingFrags_;

  public Verbosity verbosity = new Verbosity ();
  
  /**
   * Constructor. Creates an assembly line with the given identifier
   * and number of fragments. 
   */
  
  public AssemblyLine (String key, int nbFrags) {
    key_          = key;
    fragments_    = new Message [nbFrags];
    missingFrags_ = nbFrags;
  }
  
  /**
   * Returns whether the assembly is complete, i.e. the set of fragments is complete.
   */

  public boolean assemblyComplete () {
    return missingFrags_ == 0;
  }

  /** 
   * Returns the document ID.
   */
  
  public String getDocumentId () {
    return key_;
  }
  
  /** 
   * Returns the fragment with the specified index in the assembly
   * line. Fragments are indexed from 0.
   */

  public Message getFragment (int i) {
    return fragments_ [i];
  }
  
  /**
   * Returns whether the assembly line contains the fragment with the
   * specified index.
   */

  public boolean containsFragment (int i) {
    return i >= 0 && i < fragments_.length && fragments_ [i] != null;
  }

  /**
   * Returns the array of fragments. Some fragments might not have
   * been received yet.
   */

  public Message [] getFragments () {
    return fragments_;
  }

  /**
   * Returns the number of fragments in the assembly line, whether
   * they have been received or not. To know the number of missing
   * fragments, use {@link #getNbMissingFragments()} instead.
   */

  public int getNbFragments () {
    return fragments_.length;
  }

  /**
   * Returns the number of fragments that have not been received yet.
   */

  public int getNbMissingFragments () {
    return missingFrags_;
  }
  
  /**
   * Inserts a new fragment in the assembly line. Throws an exception
   * if the fragment is already part of the assembly line.
   */

  public void put (Message fragment) throws Exception {
    if (verbosity.isEnabled ()) System.out.println ("AssemblyLine.put(fragment)");
    int fragId = fragment.getDescriptor ().getFragmentId ();
    if (fragId < 0 || fragId >= fragments_.length)
      throw new Exception ("AssemblyLine.put(Message): " +
                           "Fragment id out of range");
    if (fragments_ [fragId] != null)
      throw new Exception ("AssemblyLine.put(Message): " +
                           "Fragment is already in assembly line");
    fragments_ [fragId] = fragment;
    missingFrags_--;
  }
  
  /**
   * Gives a description of the assemlby line as a string, outlining
   * the document id of the new document and the fragments needed to
   * compose it.
   */

  public String toString () {
    return "AssemblyLine(" + "docId= '" + key_ + "', " +
      "nbFragments= " + fragments_.length + ", " +
      "nbMissing= " + missingFrags_  + ")";
  }

}
