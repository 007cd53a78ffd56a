package casa.dodwan.util;

/**
 * Something that elements can be written to.
 */
public interface Sink<T>
{
	void write(T element) throws Exception;
}
