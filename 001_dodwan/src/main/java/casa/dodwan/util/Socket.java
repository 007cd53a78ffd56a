package casa.dodwan.util;

/**
 * A sink that elements can also be read from.
 */
public interface Socket<T> extends Sink<T>
{
	/**
	 * Blocks until an element arrives.
	 */
	T read() throws Exception;
}
