package casa.dodwan.util;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Something that listeners can register with.
 */
public class Listenable<L>
{
	private Collection<L> listeners_ = new CopyOnWriteArrayList<L>();

	public void addListener(L listener)
	{
		listeners_.add(listener);
	}

	/**
	 * @return The listeners, safe to iterate while others are added
	 */
	public Collection<L> getListeners()
	{
		return listeners_;
	}
}
