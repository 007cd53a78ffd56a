package casa.dodwan.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A history that keeps at most maxEntries elements, each for at most spanMs milliseconds.
 */
public class BoundedHistory<T> implements History<T>
{
	private final int maxEntries_;
	private final long span_;
	private final LinkedHashMap<T, Long> entries_ = new LinkedHashMap<T, Long>();

	public BoundedHistory(int maxEntries, long spanMs)
	{
		maxEntries_ = maxEntries;
		span_ = spanMs;
	}

	synchronized
	public void put(T element)
	{
		long now = Time.currentTimeMillis();
		// Removed first so that the element moves to the end, the newest place.
		entries_.remove(element);
		entries_.put(element, now);
		Iterator<Map.Entry<T, Long>> it = entries_.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<T, Long> entry = it.next();
			if (entries_.size() > maxEntries_ || now - entry.getValue() > span_) it.remove();
			else break;
		}
	}

	synchronized
	public long lookupLast(T element)
	{
		Long last = entries_.get(element);
		if (last == null || Time.currentTimeMillis() - last > span_) return -1;
		return last;
	}
}
