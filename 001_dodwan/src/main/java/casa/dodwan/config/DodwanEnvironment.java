package casa.dodwan.config;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Properties;

/**
 * The node's settings. They are read from configuration/dodwan.conf in the working directory when
 * that file exists (a Java properties file whose keys are the names of these fields); the defaults
 * stand otherwise.
 */
public class DodwanEnvironment
{
	private static DodwanEnvironment instance_ = null;

	/** This node's id */
	public String host;
	/** The UDP port this node listens on */
	public int local_port = 8501;
	/** Where this node sends: a host, or a multicast group */
	public String remote_address = "localhost";
	public int remote_port = 8501;
	/** The address of the interface that joins the multicast group (none: the default one) */
	public String network_interface = null;
	/** The directory where the cache is kept (none: in memory only) */
	public String cache_dir = null;
	/** MPRSRProtocol or MPRSRProtocolV2 (none: no forwarding) */
	public String forwarding_protocol = null;
	/** The log file (none: no log) */
	public String log_file = null;

	/** Seconds between two announces (0: no periodic announce) */
	public long announce_period = 5;
	/** Seconds after which a silent neighbour is forgotten */
	public long announce_latency = 15;
	/** Milliseconds between two messages sent in a row */
	public long inter_message_delay = 10;
	/** Bytes of payloads the cache keeps (0 or less: no limit) */
	public int cache_capacity = 0;
	/** Bytes of an encoded catalog above which it is split */
	public int max_catalog_size = 8192;
	/** Bytes of the largest payload sent (0 or less: no limit) */
	public int max_payload_size = 0;
	/** Bytes of the largest fragment */
	public int fragmentation_threshold = 8192;
	/** Time to live of multicast packets */
	public int ttl = 1;
	/** The presence id given in announces (none: the node id) */
	public String presence_id = null;

	synchronized
	public static DodwanEnvironment getInstance()
	{
		if (instance_ == null) instance_ = new DodwanEnvironment(new File("configuration", "dodwan.conf"));
		return instance_;
	}

	private DodwanEnvironment(File file)
	{
		try
		{
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			host = "localhost";
		}
		if (!file.exists()) return;
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(file))
		{
			properties.load(reader);
			for (Field field : getClass().getFields())
			{
				String value = properties.getProperty(field.getName());
				if (value == null) continue;
				value = value.trim();
				if (field.getType() == int.class) field.setInt(this, Integer.parseInt(value));
				else if (field.getType() == long.class) field.setLong(this, Long.parseLong(value));
				else field.set(this, value.isEmpty() || value.equals("none") ? null : value);
			}
		}
		catch (Exception e)
		{
			System.out.println("DodwanEnvironment: could not read " + file + ": " + e);
		}
	}
}
