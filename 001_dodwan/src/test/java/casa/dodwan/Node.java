package casa.dodwan;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * A test helper: a program started in a JVM of its own, in a working directory of its own with
 * the given settings file, driven through its standard input and output.
 */
public class Node implements AutoCloseable
{
	public final File dir;
	private final Process process_;
	private final PrintStream in_;
	private final StringBuffer out_ = new StringBuffer();

	/**
	 * @param main The class whose main is run
	 * @param settings Path of the settings file in the working directory, then its lines
	 */
	public Node(String main, String settings, String... lines) throws Exception
	{
		dir = Files.createTempDirectory("node").toFile();
		File file = new File(dir, settings);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), String.join("\n", lines).getBytes());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process_ = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main)
				.directory(dir).redirectErrorStream(true).start();
		in_ = new PrintStream(process_.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process_.getInputStream())))
			{
				for (String line = out.readLine(); line != null; line = out.readLine())
					out_.append(line).append('\n');
			}
			catch (Exception e)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * A DoDWAN node with the given id and ports on 127.0.0.1, announcing every second.
	 */
	public static Node dodwan(String id, int localPort, int remotePort, String... lines) throws Exception
	{
		String[] all = new String[lines.length + 6];
		all[0] = "host=" + id;
		all[1] = "local_port=" + localPort;
		all[2] = "remote_address=127.0.0.1";
		all[3] = "remote_port=" + remotePort;
		all[4] = "announce_period=1";
		all[5] = "announce_latency=5";
		System.arraycopy(lines, 0, all, 6, lines.length);
		return new Node("casa.dodwan.run.Dodwan", "configuration/dodwan.conf", all);
	}

	public void command(String line)
	{
		in_.println(line);
	}

	public String output()
	{
		return out_.toString();
	}

	/**
	 * @return How many times text appears in the output
	 */
	public int count(String text)
	{
		return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	/**
	 * @return Whether the text appeared in the output within the timeout
	 */
	public boolean await(String text, long timeoutMs) throws InterruptedException
	{
		return Loopback.await(() -> output().contains(text), timeoutMs);
	}

	public boolean isAlive()
	{
		return process_.isAlive();
	}

	public void close() throws Exception
	{
		process_.destroy();
		process_.waitFor();
	}
}
