package casa.dodwan.util;

/**
 * Tells whether an element is selected.
 */
public interface Selector<T>
{
	boolean isMatchedBy(T element);
}
