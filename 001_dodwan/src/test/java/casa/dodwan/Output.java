package casa.dodwan;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * A test helper: collects what a stream gives, from a thread of its own.
 */
public class Output
{
	private final StringBuffer text_ = new StringBuffer();

	public Output(InputStream stream)
	{
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream)))
			{
				for (String line = in.readLine(); line != null; line = in.readLine())
					text_.append(line).append('\n');
			}
			catch (Exception e)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public String text()
	{
		return text_.toString();
	}

	/**
	 * @return How many times text appears
	 */
	public int count(String text)
	{
		return text().split(Pattern.quote(text), -1).length - 1;
	}

	/**
	 * @return Whether the text appeared within the timeout
	 */
	public boolean await(String text, long timeoutMs) throws InterruptedException
	{
		return Loopback.await(() -> text().contains(text), timeoutMs);
	}
}
