package casa.dodwan.util;

/**
 * Reads the options of a command line: "-opt value".
 */
public class ArgumentParsing
{
	/**
	 * @return The index of the option in args, -1 when it is absent
	 */
	public static int searchIndex(String option, String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals(option)) return i;
		}
		return -1;
	}

	/**
	 * @return The word that follows the option
	 */
	public static String searchString(String option, String[] args) throws ArgumentParsingException
	{
		int i = searchIndex(option, args);
		if (i == -1) throw new ArgumentNotFoundException("option " + option + " is missing");
		if (i + 1 >= args.length) throw new ArgumentParsingException("option " + option + " has no value");
		return args[i + 1];
	}

	public static int searchInt(String option, String[] args) throws ArgumentParsingException
	{
		long value = searchLong(option, args);
		if (value != (int) value) throw new ArgumentParsingException("option " + option + " needs an integer, not " + value);
		return (int) value;
	}

	public static long searchLong(String option, String[] args) throws ArgumentParsingException
	{
		String value = searchString(option, args);
		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			throw new ArgumentParsingException("option " + option + " needs an integer, not " + value);
		}
	}
}
