package casa.dodwan.util;

import casa.dodwan.config.DodwanEnvironment;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Appends lines to the log file named in the settings (log_file); writes nothing when none is
 * named.
 */
public class Logger
{
	private static PrintWriter writer_ = null;

	synchronized
	public static void log(String category, String text)
	{
		String name = DodwanEnvironment.getInstance().log_file;
		if (name == null || name.isEmpty()) return;
		try
		{
			if (writer_ == null) writer_ = new PrintWriter(new FileWriter(name, true), true);
			writer_.println(Time.currentTimeMillis() + " " + SystemEnvironment.host + " " + category + " " + text);
		}
		catch (Exception e)
		{
			// A log that cannot be written must not stop the node.
		}
	}
}
