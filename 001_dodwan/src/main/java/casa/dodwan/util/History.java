package casa.dodwan.util;

/**
 * Remembers when elements were last seen.
 */
public interface History<T>
{
	/**
	 * Records that the element is seen now.
	 */
	void put(T element);

	/**
	 * @return When the element was last seen (ms), or -1 when it is unknown or forgotten
	 */
	long lookupLast(T element);
}
