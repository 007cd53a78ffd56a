package casa.dodwan.util;

/**
 * A service of the node, with its own console.
 */
public abstract class Service extends Suspendable
{
	public Verbosity verbosity = new Verbosity();

	/**
	 * @return The console that controls this service
	 */
	public abstract Console console();
}
