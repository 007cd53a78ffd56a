package casa.dodwan.util;

/**
 * Handles the elements given to it, one at a time.
 */
public interface Processor<T>
{
	void process(T element) throws Exception;
}
