package casa.dodwan.util;

/**
 * An option of a command line has a missing or malformed value.
 */
public class ArgumentParsingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ArgumentParsingException(String message)
	{
		super(message);
	}
}
