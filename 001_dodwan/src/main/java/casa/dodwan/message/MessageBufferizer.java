package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Verbosity;

/**
 * The MessageBufferizer class. This class is used to convert a buffer
 * of bytes into a message and vice versa.
 */

public class MessageBufferizer
  extends Bufferizer<Message> {

  private Bufferizer<Descriptor>             descriptorBufferizer_ = new DescriptorZipBufferizer ();
  public Verbosity                           verbosity             = new Verbosity ();

  /**
   * Constructor.
   */

  public MessageBufferizer () {}

  /**
   * Decodes a message from a buffer of bytes of the given length.
   */

  public Message fromBuffer (byte [] buffer,
                             int offset,
                             int length)
    throws BufferAccessException {
    if (verbosity.isEnabled ())
      System.out.println ("MessageBufferizer.fromBuffer(" +
                          buffer +
                          ", " +
                          offset +
                          ", " +
                          length +
                          ")");
    Message    message = new Message ();

    try {

      int      hLength = DataBufferizer.readInt (buffer, offset);
      offset += 4;
      Descriptor desc = descriptorBufferizer_.fromBuffer (buffer, offset, hLength);
      message.setDescriptor (desc);
      offset += hLength;

      /**
       * The rest of the buffer is the payload.
       */

      int      pLength = length - 4 - hLength;
      byte []  payload = new byte [pLength];
      System.arraycopy (buffer, offset, payload, 0, pLength);
      message.setPayload (payload);

    }
    catch (Exception e) {
      Logger.log ("mbuf", "Failed to decode message");
      throw new BufferAccessException ("MessageBufferizer.fromBuffer(...): " +
                                       e);
    }
    
    return message;
  }

  /**
   * Encodes the message into a buffer of bytes, starting at the given
   * offset.
   */

  public int toBuffer (Message message, byte [] buffer, int offset)
    throws BufferAccessException {
    int length = 0;

    try {

      // The descriptor length is written in the 4 bytes preceding the descriptor.
      
      Descriptor    desc    = message.getDescriptor ();
      int           hLength = descriptorBufferizer_.toBuffer (desc, buffer, offset + 4);
      DataBufferizer.writeInt (hLength, buffer, offset);
      offset              += 4 + hLength;
      length              += 4 + hLength;

      byte [] payload     = message.getPayload ();
      if (payload != null) {
        System.arraycopy (payload, 0, buffer, offset, payload.length);
        length += payload.length;
      }
      
      return length;
    }
    catch (Exception e) {
      throw new BufferAccessException ("MessageBufferizer.toBuffer(...): " +
                                       e);
    }
  }
  
}
