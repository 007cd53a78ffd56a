package casa.dodwan.util;

/**
 * A buffer could not be encoded or decoded.
 */
public class BufferAccessException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BufferAccessException(String message)
	{
		super(message);
	}
}
