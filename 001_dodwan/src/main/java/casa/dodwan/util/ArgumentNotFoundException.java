package casa.dodwan.util;

/**
 * An option is missing from a command line.
 */
public class ArgumentNotFoundException extends ArgumentParsingException
{
	private static final long serialVersionUID = 1L;

	public ArgumentNotFoundException(String message)
	{
		super(message);
	}
}
