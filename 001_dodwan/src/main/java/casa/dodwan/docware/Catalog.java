package casa.dodwan.docware;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of descriptors, as announced to neighbours.
 */
public class Catalog
{
	private Set<Descriptor> descriptors_ = new HashSet<Descriptor>();

	public void add(Descriptor desc)
	{
		descriptors_.add(desc);
	}

	public Set<Descriptor> descriptors()
	{
		return descriptors_;
	}
}
