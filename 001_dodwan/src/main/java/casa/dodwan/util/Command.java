/*
 * Prints command-line parsing errors and missing-argument errors to standard output, each with its
 * own prefix.
 */
package casa.dodwan.util;

/**
 * Reports the problems of command lines.
 */
public class Command
{
	public static void parsingException(ArgumentParsingException e)
	{
		System.out.println("Could not parse the command: " + e.getMessage());
	}

	public static void missingArgument(ArgumentNotFoundException e)
	{
		System.out.println("Missing argument: " + e.getMessage());
	}
}
