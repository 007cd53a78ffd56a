package casa.joms.monitor;

/**
 * Gives the one monitor of this node.
 */
public class MonitorSingleton {

	private static Monitor monitor = null;

	private MonitorSingleton() {}

	public static synchronized Monitor getInstance() {
		if (monitor == null) monitor = new Monitor();
		return monitor;
	}
}
