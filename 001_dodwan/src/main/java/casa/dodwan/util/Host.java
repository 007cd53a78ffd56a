package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What this node knows of a host: its catalog and profile versions and the documents it offers.
 * The sets may be changed while they are iterated.
 */
public class Host
{
	public String id;
	/**
	 * Catalog and profile ids start at -1, a value never sent, so a first announce is never a
	 * duplicate.
	 */
	public int cid = -1;
	public int pid = -1;
	public String pkey = null;
	public Set<String> ckeys = ConcurrentHashMap.newKeySet();
	public Set<String> expected = ConcurrentHashMap.newKeySet();
	public Set<String> available = ConcurrentHashMap.newKeySet();
	public Set<Descriptor> profile = ConcurrentHashMap.newKeySet();
	public long lastAnnounce = Time.currentTimeMillis();

	public Host(String id)
	{
		this.id = id;
	}
}
