package casa.joms.jndi;

/**
 * Gives the one JNDI context of this node.
 */
public class ContextSingleton {

	private static Context context = null;

	private ContextSingleton() {}

	public static synchronized Context getInstance() {
		if (context == null) context = new Context();
		return context;
	}
}
