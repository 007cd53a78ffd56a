package casa.dodwan.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns data into strings and back.
 */
public class DataFormatting
{
	/**
	 * @return The elements joined with sep, "" for null
	 */
	public static String toString(Collection<String> elements, String sep)
	{
		return elements == null ? "" : String.join(sep, elements);
	}

	/**
	 * @return The parts of str between seps, an empty set for null or ""
	 */
	public static Set<String> splitToSet(String str, String sep)
	{
		Set<String> result = new HashSet<String>();
		if (str == null || str.isEmpty()) return result;
		for (String part : str.split(sep))
		{
			result.add(part);
		}
		return result;
	}

	/**
	 * @return The duration as hh:mm:ss
	 */
	public static String to_hh_mm_ss(long ms)
	{
		long s = ms / 1000;
		return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}
}
