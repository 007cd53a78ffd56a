package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;

/**
 * A document: its descriptor and its payload.
 */
public class Message
{
	private Descriptor descriptor_;
	private byte[] payload_;

	public Message()
	{
	}

	public Message(Descriptor descriptor)
	{
		descriptor_ = descriptor;
	}

	public Message(Descriptor descriptor, byte[] payload)
	{
		descriptor_ = descriptor;
		payload_ = payload;
	}

	public Descriptor getDescriptor()
	{
		return descriptor_;
	}

	public void setDescriptor(Descriptor descriptor)
	{
		descriptor_ = descriptor;
	}

	/**
	 * @return The payload, may be null
	 */
	public byte[] getPayload()
	{
		return payload_;
	}

	public void setPayload(byte[] payload)
	{
		payload_ = payload;
	}

	/**
	 * @return The document id, null when there is none
	 */
	public String getKey()
	{
		return descriptor_ == null ? null : descriptor_.getKey();
	}

	/**
	 * @return A message with a copy of this descriptor and the same payload
	 */
	public Object clone()
	{
		return new Message(new Descriptor(descriptor_), payload_);
	}

	public String toString()
	{
		return "Message(" + descriptor_ + ", " + (payload_ == null ? 0 : payload_.length) + " bytes)";
	}
}
