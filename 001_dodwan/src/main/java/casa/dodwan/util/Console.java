package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads command lines and runs them. A line whose first word is the key of a sub-console goes,
 * without that word, to the sub-console.
 */
public class Console
{
	protected String prompt_ = "% ";

	private Map<String, Console> subConsoles_ = new LinkedHashMap<String, Console>();
	private Map<String, String> labels_ = new LinkedHashMap<String, String>();
	private boolean quitAllowed_ = false;

	public void addSubConsole(String key, String label, Console console)
	{
		subConsoles_.put(key, console);
		labels_.put(key, label);
	}

	/**
	 * @param allowed Whether "quit" ends the loop
	 */
	public void quitAllowed(boolean allowed)
	{
		quitAllowed_ = allowed;
	}

	public void help(String offset, PrintStream out)
	{
		for (String key : subConsoles_.keySet())
		{
			out.println(offset + labels_.get(key) + " <command>, where <command> is one of:");
			subConsoles_.get(key).help(offset + "    ", out);
		}
		out.println(offset + "[so]urce <file>");
		if (quitAllowed_) out.println(offset + "quit");
	}

	/**
	 * Runs one command line, split into words.
	 */
	public void processCommand(String[] words, BufferedReader in, PrintStream out)
	{
		if (words.length < 1)
		{
			help("  ", out);
			return;
		}
		Console console = subConsoles_.get(words[0]);
		if (console != null)
		{
			console.processCommand(Arrays.copyOfRange(words, 1, words.length), in, out);
		}
		else if (words[0].startsWith("so"))
		{
			source(Arrays.copyOfRange(words, 1, words.length), out);
		}
		else if (words[0].startsWith("h"))
		{
			help("  ", out);
		}
		else
		{
			out.println("Unknown command");
			help("  ", out);
		}
	}

	/**
	 * Runs the commands of the files named in arguments.
	 */
	public void source(String[] arguments, PrintStream out)
	{
		for (String file : arguments)
		{
			parseCommandFile(file, out);
		}
	}

	public void parseCommandFile(String file, PrintStream out)
	{
		try (BufferedReader in = new BufferedReader(new FileReader(file)))
		{
			loop(in, out, false);
		}
		catch (Exception e)
		{
			out.println(e);
		}
	}

	/**
	 * Prints the prompt, reads lines and runs them, until the input ends or, when quit is allowed, a
	 * "quit" line.
	 */
	public void loop(BufferedReader in, PrintStream out) throws Exception
	{
		loop(in, out, true);
	}

	private void loop(BufferedReader in, PrintStream out, boolean prompt) throws Exception
	{
		while (true)
		{
			if (prompt)
			{
				out.print(prompt_);
				out.flush();
			}
			String line = in.readLine();
			if (line == null) return;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] words = line.split("\\s+");
			if (quitAllowed_ && words[0].equals("quit")) return;
			processCommand(words, in, out);
		}
	}
}
