package casa.dodwan.docware;

/**
 * The content of a document: raw bytes.
 */
public class Payload
{
	private byte[] bytes_;

	public Payload(byte[] bytes)
	{
		bytes_ = bytes;
	}

	public byte[] getBytes()
	{
		return bytes_;
	}
}
