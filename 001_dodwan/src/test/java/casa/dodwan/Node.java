package casa.dodwan;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * A test helper: a program started in a JVM of its own, in a working directory of its own with
 * the given settings files, driven through its standard input and output.
 */
public class Node implements AutoCloseable
{
	public final File dir;
	public final Output output;
	private final Process process_;
	private final PrintStream in_;

	/**
	 * @param main The class whose main is run
	 * @param files Paths in the working directory, each followed by the content of its file
	 */
	public Node(String main, String... files) throws Exception
	{
		dir = Files.createTempDirectory("node").toFile();
		for (int i = 0; i < files.length; i += 2)
		{
			File file = new File(dir, files[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), files[i + 1].getBytes());
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process_ = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main)
				.directory(dir).redirectErrorStream(true).start();
		in_ = new PrintStream(process_.getOutputStream(), true);
		output = new Output(process_.getInputStream());
	}

	/**
	 * The settings of a node with the given id and ports on 127.0.0.1, announcing every second.
	 */
	public static String settings(String id, int localPort, int remotePort, String... lines)
	{
		return "host=" + id + "\nlocal_port=" + localPort + "\nremote_address=127.0.0.1\nremote_port=" + remotePort
				+ "\nannounce_period=1\nannounce_latency=5\n" + String.join("\n", lines) + "\n";
	}

	/**
	 * A DoDWAN node run by Dodwan.main.
	 */
	public static Node dodwan(String id, int localPort, int remotePort, String... lines) throws Exception
	{
		return new Node("casa.dodwan.run.Dodwan", "configuration/dodwan.conf", settings(id, localPort, remotePort, lines));
	}

	public void command(String line)
	{
		in_.println(line);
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
