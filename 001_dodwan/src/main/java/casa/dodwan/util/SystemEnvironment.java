package casa.dodwan.util;

import casa.dodwan.config.DodwanEnvironment;

/**
 * What identifies this node.
 */
public class SystemEnvironment
{
	/**
	 * This node's id, from the settings.
	 */
	public static String host = DodwanEnvironment.getInstance().host;
}
