/*
 * Checks how a console routes command lines to its sub-consoles until quit, and how
 * ArgumentParsing finds option values or reports their absence.
 */
package casa.dodwan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConsoleTest
{
	private List<String> run = new ArrayList<String>();

	private Console recorder()
	{
		// A sub-console that records the words it gets, with the prefix taken off, joined by
		// single spaces.
		return new Console()
		{
			public void processCommand(String[] words, BufferedReader in, PrintStream out)
			{
				run.add(String.join(" ", words));
			}
		};
	}

	@Test
	public void linesGoToTheirSubConsoleUntilQuit() throws Exception
	{
		Console console = new Console();
		console.addSubConsole("ca", "[ca]che", recorder());
		console.quitAllowed(true);
		File file = Files.createTempFile("commands", ".txt").toFile();
		Files.write(file.toPath(), Arrays.asList("ca from file", "# a comment"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Blank lines are skipped, extra spaces collapse, bogus yields Unknown command, source
		// runs the lines of the file with # starting a comment, and nothing after quit runs, so ca
		// never is not recorded.
		String input = "ca keys\n\n  ca   show  k1 \nbogus\nsource " + file + "\nquit\nca never\n";
		console.loop(new BufferedReader(new StringReader(input)), new PrintStream(bytes, true));
		assertEquals(Arrays.asList("keys", "show k1", "from file"), run);
		assertTrue(bytes.toString().contains("Unknown command"));
	}

	@Test
	public void optionsAreFoundOrReported() throws Exception
	{
		String[] args = { "set", "-t", "12", "-c" };
		// searchLong reads the word after -t; searchIndex gives -1 for an absent option.
		assertEquals(12, ArgumentParsing.searchLong("-t", args));
		assertEquals(-1, ArgumentParsing.searchIndex("-x", args));
		try
		{
			ArgumentParsing.searchInt("-x", args);
			fail();
		}
		catch (ArgumentNotFoundException e)
		{
		}
		try
		{
			// -c is the last word, with no value after it: a parsing error is expected, and
			// ArgumentNotFoundException fails the test.
			ArgumentParsing.searchInt("-c", args);
			fail();
		}
		catch (ArgumentNotFoundException e)
		{
			fail();
		}
		catch (ArgumentParsingException e)
		{
		}
	}
}
