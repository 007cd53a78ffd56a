package casa.dodwan.docware;

import casa.dodwan.util.Selector;

/**
 * Selects the descriptors that match a pattern.
 */
public class DescriptorSelector implements Selector<Descriptor>
{
	private Descriptor pattern_;

	public DescriptorSelector(Descriptor pattern)
	{
		pattern_ = pattern;
	}

	public boolean isMatchedBy(Descriptor desc)
	{
		return desc.matches(pattern_);
	}
}
