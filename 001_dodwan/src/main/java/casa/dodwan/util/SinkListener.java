package casa.dodwan.util;

/**
 * Marks a sink that can be told about what happens on another sink.
 */
public interface SinkListener<T>
{
}
