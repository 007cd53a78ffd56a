package casa.dodwan.util;

import java.util.UUID;

/**
 * Makes strings that are unique across nodes and safe as file names.
 */
public class StringGenerator
{
	private static StringGenerator generator_ = new StringGenerator();

	public static StringGenerator getGenerator()
	{
		return generator_;
	}

	public String newString()
	{
		return UUID.randomUUID().toString();
	}
}
